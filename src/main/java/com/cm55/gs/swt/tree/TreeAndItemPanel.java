/*
 * Places a tree panel and an item panel side by side in a SashForm, with a message label under the
 * item panel. The editor or view variants of both panels are chosen when the panel is created. A
 * node selection in the tree decides which node's items the item panel shows. A
 * DuplicatedItemEvent from the item panel selects the matching node and item back in the tree. A
 * ClassTree set here is passed down to the tree panel, and its MessageEvent text is shown in the
 * label. create must run first, because the other methods use the sub panels it builds.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.browse.tree.TreePanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.tree.item.DuplicatedItemEvent;
import com.cm55.gs.swt.lock.tree.item.ItemEditorPanel;
import com.cm55.gs.swt.lock.tree.item.ItemManager;
import com.cm55.gs.swt.lock.tree.item.ItemViewPanel;
import com.cm55.gs.swt.lock.tree.node.NodeSelectEvent;
import com.cm55.gs.swt.lock.tree.node.TreeEditorPanel;
import com.cm55.gs.swt.lock.tree.node.TreeNodeManager;
import com.cm55.gs.swt.lock.tree.node.TreeViewPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Label;

/**
 * ツリーとそのアイテムを表示するペインをSashFormで分割して表示するパネル。
 */
public class TreeAndItemPanel extends BasePanel {
  
  private static final Log log = LogFactory.getLog(TreeAndItemPanel.class);

  protected boolean editorMode;
  
  protected TreePanel treePanel;
  protected ItemPanel itemPanel;

  @FieldMarker public SashForm sashForm;

  protected ClassTree classTree;

  @FieldMarker public Label messageLabel;
  
  protected TreeAndItemPanel() {}
  
  public TreeAndItemPanel(boolean editorMode) {
    create(editorMode);
  }

  /**
   * {@link TreePanel#expandToLevel}に委譲。
   */
  public void expandTreeLevel(int level) {
    treePanel.expandToLevel(level);
  }
  
  protected void create(boolean editorMode) {
    this.editorMode = editorMode;
    
    // panelItem is inherited. createPanelLayout also creates and registers both sub panels, so
    // treePanel and itemPanel are null until this has run.
    panelItem =
      new ControllerItem(this, createPanelLayout(editorMode));
  }
  
  protected Item2 createPanelLayout(boolean editorMode) {
    if (editorMode) {
      treePanel = new TreeEditorPanel();
      itemPanel = new ItemEditorPanel();
    } else {
      treePanel = new TreeViewPanel();
      itemPanel = new ItemViewPanel();
    }
    addSubPanel(treePanel);
    addSubPanel(itemPanel);
  
    // The tree column has weight 30 and the right column 70, so the tree gets about 30% of the
    // width. The right column stacks the item panel above the message label. The names "sashForm"
    // and "messageLabel" match the @FieldMarker fields of the same names.
    return 
      new WeightedColumnGroup(
        "sashForm", 
        new Item2[] {
          treePanel.getPanelItem(),
          new BorderAttachments.Vertical(null,
            itemPanel.getPanelItem(),
            new LabelItem("messageLabel","")
          )
        },
        new int[] {30, 70}
      );
  }
    
  /**
   * ツリーパネルにノードマネージャを設定する。
   */
  public void setNodeManager(TreeNodeManager manager) {
    treePanel.setNodeManager(manager);
  }
  
  /**
   * アイテムパネルにアイテムマネージャを設定する。
   */
  public void setItemManager(ItemManager manager) {
    itemPanel.setItemManager(manager);
  }
  
  @Override
  protected void bindComponents() {
    // Handlers are given by method name, so the names here must stay in step with
    // treeNodeSelection and duplicatedItemSelection below.
    this.treePanel.addListener(NodeSelectEvent.class, this,
    "treeNodeSelection");
    this.itemPanel.addListener(DuplicatedItemEvent.class, this,
      "duplicatedItemSelection");
    
    // Widens the divider between the two columns to 10 pixels.
    sashForm.SASH_WIDTH = 10;
  }
  
  private final void doNothing() {}

  
  //// ClassTreeの扱い
  
  public void setClassTree(ClassTree newClassTree) {
    if (classTree != null) {
      // Unregisters from the previous tree so that its messages stop reaching this label. Passing
      // null clears the tree for the tree panel too.
      classTree.removeListener(ClassTree.MessageEvent.class, this); 
    }
    classTree = newClassTree;
    treePanel.setClassTree(classTree);
    if (classTree != null) {
      classTree.addListener(ClassTree.MessageEvent.class, this, "messageFromClassTree");
    }
  }
  
  public ClassTree getClassTree() { return classTree; }

  /** ClassTreeからのmessageをmessageLabelに表示する */
  @MethodAnnotation
  public void messageFromClassTree(ClassTree.MessageEvent event) {
    // A null message is shown as an empty label.
    if (event.message == null) messageLabel.setText("");
    else messageLabel.setText(event.message);
  }
  
  /** メッセージ表示 */
  public void showMessage(String message) {
    messageLabel.setText(message);
  }
  
  /////////////// Selection処理 ////////////
  
  /** 選択ノードが1つならそのアイテムを表示 */
  @MethodAnnotation
  public void treeNodeSelection(NodeSelectEvent event) {
    if (log.isTraceEnabled()) log.trace("treeNodeSelection "+event.selectedNodes);
    // Items are shown only when exactly one node is selected. Zero or several selected nodes clear
    // the item panel by passing null.
    if (event.selectedNodes.length == 1) {
      itemPanel.showNode(event.selectedNodes[0]);
    }
    else {
      itemPanel.showNode(null);
    }
  }
  
  /** 重複アイテムが選択されたとき、そのノードとアイテムを選択する */
  @MethodAnnotation
  public void duplicatedItemSelection(DuplicatedItemEvent event) {
    treePanel.selectNode(event.node);
    itemPanel.selectItem(event.item.id);
  }

  /**
   * 指定されたIDを持つアイテムを表示する
   * @param itemId id
   */
  public void showTreeItem(Long itemId) {
    if (classTree == null) return;
    if (log.isTraceEnabled()) log.trace("showTreeItem "+itemId);
    // These are the nodes that hold the item. If there are none, the selection is left as it is.
    Node[] ownerNodes = classTree.getOwnerNodes(itemId);  
    if (ownerNodes.length == 0) return;

    Node[] currentNodes = treePanel.getSelectedNodes();
    boolean nodeBeingSelected = false;
    // The tree selection is kept only if exactly one node is selected and it is one of the owners;
    // otherwise the first owner is selected. For example, with the item in nodes A and B: if B
    // alone is selected, B stays selected; if A and C are selected, A becomes the only selection.
    if (currentNodes.length == 1) {
      for (Node ownerNode: ownerNodes) {
        if (currentNodes[0] == ownerNode) {
          nodeBeingSelected = true;
          break;
        }
      }
    }
    if (!nodeBeingSelected) treePanel.selectNode(ownerNodes[0]);
    
    com.cm55.gs.db.br.ClassTree.Item[] currentItems = itemPanel.getSelectedItems();
    // The item is selected again only if the current selection is not exactly this one id. The ids
    // are compared with equals because they are Long objects.
    if (currentItems.length != 1 || !currentItems[0].id.equals(itemId)) {
      itemPanel.selectItem(itemId);
    }
  }
  
  /** outer向けのNode編集I/F */
  public NodeActions getNodeEditor() {
    return treePanel.getNodeEditor();
  }
  
  public TreePanel getTreePanel() {
    return treePanel;
  }
  
  public ItemPanel getItemPanel() {
    return itemPanel;
  }
}
