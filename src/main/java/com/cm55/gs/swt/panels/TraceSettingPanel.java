/*
 * An editor for a Log4jSetting. The left side shows a checkable package and class tree, and the
 * right side holds the basic setting lines, a grid of traced classes and a send-to-server
 * checkbox. loadSettings fills every control from the input, and collectOutput writes the edited
 * values back into the same setting object. The traced classes are kept twice: traceSet removes
 * duplicates by full name, and traceList is its sorted copy that the grid rows index into. Tree
 * checks, class search and removal each update both collections and then resize the grid.
 */
package com.cm55.gs.swt.panels;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.log.Log4jSetting;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.popup.TreeDialog;
import com.cm55.gs.swt.input.CheckTreeField;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.LeftAligned;
import com.cm55.ui.RightAligned;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.JavaClassTree;
import com.cm55.util.JavaClassTree.ClassNode;
import com.cm55.util.JavaClassTree.Node;
import com.cm55.util.JavaClassTree.PackageNode;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TraceSettingPanel 
  extends BasePanel
{

  private static final Logger LOG = LogFactory2.getLogger(TraceSettingPanel.class);


  /**
   * These are set by loadSettings, which must run before any handler that reads them.
   */
  private JavaClassTree classTree;
  private Log4jSetting setting;
  private Node rootNode;
  /**
   * This is fixed at construction and only decides whether the send-to-server checkbox can be
   * changed.
   */
  private boolean serverSendable;

  public static class TraceSettingInput
  {
    private JavaClassTree classTree;
    private Log4jSetting  setting;
    public TraceSettingInput(JavaClassTree classTree, Log4jSetting setting) {
      this.classTree = classTree;
      this.setting = setting;
    }    
  }

  /**
   * The dialog's output is always true, taken from collectOutput after the panel has written its
   * edits into the input's setting.
   */
  public static class TraceSettingDialog extends InputResultDialog<TraceSettingPanel,TraceSettingInput,Boolean> {

    public TraceSettingDialog(Control parentControl, String title, TraceSettingPanel panel) {
      super(parentControl, title, panel);
    }
    
    @Override
    protected void setInput(TraceSettingInput input) {      
      panel.loadSettings(input);
    }

    @Override
    protected Boolean getOutput() {      
      return panel.collectOutput();
    }
    
  }
  /**
   * The message goes into the warning label below the trace grid. The columns are weighted 30 and
   * 70, and the right column splits 30 and 70 between the basic settings and the class selection.
   */
  public TraceSettingPanel(String message, boolean serverSendable) {
    this.serverSendable = serverSendable;
    
    Item2 leftItem = new TextItem(null, "パッケージ・クラス",
      new VerticalAttachments(
        new LeftAligned(new UDButton("quickButton", "選択", "menuSelection")),
        new Bind("customCheckTree", CheckTreeField.class),
        null
      )
    );

    Item2 basicItem = new TextItem(null, "基本設定",
      new VerticalAttachments(null, new Bind("basicText", SizedBase.class), 
          new RightAligned(new UDButton(null,"デフォルトに戻す", "basicDefault"))
      ));

    
    Item2 selectionItem = new TextItem(null, "トレースクラス選択",
        new VerticalAttachments(
            null,            
            new Bind("traceGrid", GridEvents.class),
            new HorizontalAttachments(null, new NamedLabel("warnLabel", message),
                new ItemGroup(new Item2[] {
                  new UDButton("searchButton", "クラス検索(&S)", "searchClass"), 
                  new UDButton("removeButton", "クラス除去(&R)", "removeClass")
                })
            )
        ));
    Item2 sendServerItem = new TextItem(null, "サーバ送信", new CommandButton("sendServerCheck", "端末ログをサーバに送信する　（※注意※サーバログ表示を行うとサーバ機能不全に陥ることがあります）", null));
    Item2 rightItem = new VerticalAttachments(
      null,
      new WeightedRowGroup(new Item2[] { basicItem, selectionItem }, new int[] { 30, 70 }),
      sendServerItem
    );
    panelItem = new ControllerItem(this, new WeightedColumnGroup(new Item2[] {leftItem, rightItem}, new int[] { 30, 70 }));
    
  }

  @Override
  protected void initControls() {
    
    customCheckTree.setContentProvider(new ClassTreeContentProvider());
    customCheckTree.setLabelProvider(new ClassLabelProvider());        
    // Check changes are routed by name to checkChanged.
    customCheckTree.listen(CheckTreeField.CheckChange.class, this, "checkChanged");

    // Multi-select is enabled, but the removal button acts only on the row returned by
    // getSelectedRow.
    traceGrid.setMultiSelect(true);
    traceGrid.setColumns(new Column[] {new Column("クラス", null) {
      @Override
      protected String getCellText(int row) {
        return traceList.get(row).fullName;
      } 
    },
    new TextColumn("状態", "状態状態") {   
      @Override
      protected String getCellText(int row) {
        // An entry whose name matched no class in the tree has a null node and shows as unknown.
        if (traceList.get(row).node == null) return "不明";
        return "";
      }
    }});
    traceGrid.addListener(GridEvents.GridSelectionEvent.class, this, "traceSelection");
    
    warnLabel.setForeground(ColorDefs.WARNING);
    
    // Removal stays disabled until traceSelection sees a selected row.
    removeButton.setEnabled(false);
    
  }
  
  private final void reset() {
    
  }

  public void loadSettings(TraceSettingInput input) {
    this.classTree = input.classTree;
    this.setting = input.setting;
    // 座標ツリーへの入力。但し、１つのパッケージダケの場合にはスキップする
    rootNode = classTree.getRoot();
    // Single-package levels are skipped so the tree opens at the first real branch. For root, then
    // com, then cm55 holding gs and util, the tree starts at cm55. The loop stops at a level whose
    // only child is a class.
    while (rootNode.getChildCount() == 1 && !(rootNode.getChild(0) instanceof ClassNode)) {
      rootNode = rootNode.getChild(0);
    }
    customCheckTree.setInput(rootNode);
    
    // Basic
    StringBuilder text = new StringBuilder();
    // Each basic line is followed by a newline, so the text ends with one trailing newline.
    for (String s: setting.basicStrings) {
      text.append(s + "\n");
    }
    basicText.setText(text.toString());
    
    // トレースクラス
    Node[] nodes = classTree.findNodes(setting.traceClasses);
    // findNodes returns an array parallel to traceClasses, which lets index i pair each name with
    // its node. The node may be null, and the cast lets a null through.
    traceSet = new HashSet<>();
    for (int i = 0; i < nodes.length; i++) {
      traceSet.add(new TraceClassEntry((ClassNode)nodes[i], setting.traceClasses[i]));
    }
    // The list is a sorted copy of the set, so a repeated name in the setting shows once.
    traceList = new ArrayList<>(traceSet);
    Collections.sort(traceList);
    traceGrid.setRowCount(traceList.size());
    
    // 座標ツリーのクラスを選択する
    List<Node> checkedNodes = new ArrayList<>();
    // Only the names that were found are checked in the tree, while unknown ones stay in the grid
    // only.
    for (Node node : nodes) {
      if (node != null) checkedNodes.add(node);
    }
    customCheckTree.setCheckedElements(checkedNodes.toArray(new Node[0]), true);
    
    // サーバ送信
    sendServerCheck.setEnabled(serverSendable);
    // The saved send-to-server choice is shown even when the checkbox is disabled.
    sendServerCheck.setSelection(setting.sendLogToServer);
  }

  @MethodAnnotation
  public void checkChanged(CheckTreeField.CheckChange e) {
    // A package check is applied to every class below it, at any depth.
    Node node = (Node)e.node;
    
    new Object() {
      
      void visit(Node node) {
        if (node instanceof PackageNode) {
          for (Node child: node.getChildren()) {
            visit(child);
          }
          return;
        }
        // Every node that is not a package is treated as a class. Entries compare by name only, so
        // a remove also drops a loaded entry whose node was null.
        TraceClassEntry traceClass = new TraceClassEntry((ClassNode)node);
        if (e.checked) {
          traceSet.add(traceClass);
        } else {
          traceSet.remove(traceClass);
        }
      }      
    }.visit(node);
      

    // The list is rebuilt and re-sorted from the set, and the old row selection is cleared because
    // row indexes have shifted.
    traceList = new ArrayList<>(traceSet);
    Collections.sort(traceList);
    traceGrid.setRowCount(traceList.size());
    traceGrid.setSelection(-1, -1);
    
  }

  @MethodAnnotation
  public void menuSelection(SelectionEvent e1) {
    // The popup tree is built from rootNode on the first click only and then reused.
    if (menuPopup == null) {
      ObjectTreeNode treeRoot = new Object() {
        ObjectTreeNode buildTree(Node node) {
          ObjectTreeNode result = new ObjectTreeNode(node);
          for (Node child: node.getChildren()) {
            result.addChild(buildTree(child));
          }
          return result;
        }        
      }.buildTree(rootNode);
     
      // RootNodeHolderを作成
      RootNodeHolder handler = new RootNodeHolder(treeRoot) {

        // Classes are leaves, and packages are not, even when they are empty.
        public boolean isLeaf(Object node) {
          return node instanceof ClassNode;
        }

        public String getLabel(Object node) {
          return ((Node)node).getName();
        }
        
      };
      menuPopup = new TreeDialog<>(getShell(), handler, true);
    }
    
    menuPopup.show(quickButton, SWT.DOWN, new PopupSelector.IndexCallback<Node>() {
      public void onSelect(Node node) {
        // Picking a node in the popup selects it in the check tree.
        customCheckTree.selectNodes(new Object[] {node});
      }
    });
  }
  
  @MethodAnnotation
  public void basicDefault(SelectionEvent e) {
    StringBuilder text = new StringBuilder();
    // The default lines come from the setting and replace only the text; nothing is saved until
    // collectOutput runs.
    for (String s: setting.getDefaultBasicStrings()) {
      text.append(s + "\n");
    }
    basicText.setText(text.toString());
  
  }

  @MethodAnnotation
  public void traceSelection(GridEvents.GridSelectionEvent e1) {
    
    // The remove button follows whether a row is selected.
    removeButton.setEnabled(e1.row >= 0);
    if (e1.row < 0) return;
    
    TraceClassEntry traceClass = traceList.get(e1.row);
    // An entry that has no tree node has nothing to reveal.
    if (traceClass.node == null) return;
    customCheckTree.showNode(traceClass.node);
  }
  
  /**
   * Equality, hash and ordering all use fullName only, so the same class found twice counts as one
   * entry.
   */
  private class TraceClassEntry implements Comparable<TraceClassEntry> {
    private String fullName;
    private ClassNode node;
    private TraceClassEntry(ClassNode node) {
      this.node = node;
      fullName = node.getDottedName();
    }
    /**
     * This form keeps the name from the saved setting even when the node is null.
     */
    private TraceClassEntry(ClassNode node, String fq) {
      this.fullName = fq;
      this.node = node;
    }
    public boolean equals(Object o) {
      if (!(o instanceof TraceClassEntry)) return false;
      TraceClassEntry that = (TraceClassEntry)o;
      return fullName.equals(that.fullName);
    }
    public int hashCode() {
      return fullName.hashCode();
    }
    public int compareTo(TraceClassEntry that) {
      return fullName.compareTo(that.fullName);
    }
    public String toString() {
      return fullName;
    }
  }
  
  private Set<TraceClassEntry> traceSet;
  private List<TraceClassEntry> traceList;
  
  @MethodAnnotation
  public void searchClass(SelectionEvent e1) {
    // The search dialog uses the same class tree. A null result means it was cancelled.
    ClassNode classNode = new ClassSearchPanel.ClassSearchDialog(getShell()).open(session, classTree);
    if (classNode == null) return;
    
    // クラスを追加
    TraceClassEntry traceClass = new TraceClassEntry(classNode);
    // If the class is already listed nothing is added, but its row is still selected below,
    // because indexOf matches by name.
    if (!traceSet.contains(traceClass)) {
      traceSet.add(traceClass); 
      traceList.add(traceClass);
      Collections.sort(traceList);
      traceGrid.setRowCount(traceList.size());
      customCheckTree.setChecked(traceClass.node, true);
    }
     
    // 選択
    traceGrid.setSelection(traceList.indexOf(traceClass), 0);
    
  }
  
  
  @MethodAnnotation
  public void removeClass(SelectionEvent e) {
    // Only the one selected row is removed.
    int row = traceGrid.getSelectedRow();
    if (row < 0) return;    
    
    TraceClassEntry traceClass = traceList.remove(row);
    traceSet.remove(traceClass);
    // Unknown entries have no tree node to uncheck.
    if (traceClass.node != null) {
      customCheckTree.setChecked(traceClass.node, false);
    }
    traceGrid.setRowCount(traceList.size());
      
    // The selection stays at the same index or moves up past the end. With 3 rows and row 2
    // removed, row 1 is selected. Removing the only row gives -1.
    if (row >= traceList.size()) row--;
    traceGrid.setSelection(row, 0);
    
    removeButton.setEnabled(row >= 0);
    
  }
  
  public Boolean collectOutput() {
    // Each line of the text becomes one basic string.
    setting.basicStrings = TextUtil.splitLines(basicText.getText(), true); 
    // The class names are saved in the grid's sorted order.
    setting.traceClasses = new ArrayConverter<TraceClassEntry,String>(String.class) {
      @Override
      public String convert(TraceClassEntry tc) {
        return tc.fullName;
      }      
    }.convertCollection(traceList);
    setting.sendLogToServer = sendServerCheck.getSelection();
    // The result is always true. The edits are written into the input's setting object itself.
    return true;
  }
  
  /** パッケージツリーの名称表示 */
  public class ClassLabelProvider extends LabelProvider {
    @Override
    public Image getImage(Object element) {
      // Anything that is not a package, including null, gets the class icon.
      if (element instanceof PackageNode) return Icons.packageIcon;
      return Icons.classIcon;
    }
    public String getText(Object element) {
      if (element == null) return "";
      Node node = (Node)element;
      return node.getName();
    }
  }

  /** バッケージツリーコンテントプロバイダ */
  public class ClassTreeContentProvider implements ITreeContentProvider {
    public Object[] getChildren(Object parentElement) {
      Node parent = (Node)parentElement;
      // Only packages have children, and classes are always leaves.
      if (parent instanceof PackageNode) {
        return ((PackageNode)parent).getChildren().toArray();
      }
      return new Node[0];
    }
    public Object getParent(Object element) {
      Node node = (Node)element;
      return node.getParent();
    }
    public boolean hasChildren(Object element) {
      Node node = (Node)element;
      if (node instanceof PackageNode) {
        if (((PackageNode) node).getChildCount() > 0) return true;
        return false;
      }
      return false;
    }
    /**
     * The input node itself is not shown: its children are the top-level rows.
     */
    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
    public void dispose() {      
    }
  }

  @FieldMarker
  public Button quickButton;  
  /**
   * The popup is created lazily by menuSelection and kept for later clicks.
   */
  private TreeDialog<Node> menuPopup;
  @FieldMarker
  public CheckTreeField customCheckTree;
  @FieldMarker
  public SizedBase basicText;
  @FieldMarker
  public GridEvents traceGrid;
  @FieldMarker
  public Label2 warnLabel;
  @FieldMarker
  public Button searchButton;
  @FieldMarker
  public Button removeButton;
  @FieldMarker
  public Button sendServerCheck;
  
}
