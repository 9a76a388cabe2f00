/*
 * Edits a VarColArray, a named list of columns with a counting span. A narrower pane holds a tree
 * panel and a wider pane holds the chosen columns, with buttons to edit or delete them. Columns
 * are added by dragging nodes whose object is a Class from the tree onto the table, which creates
 * a new instance of each. Dragging within the table reorders its rows. load works on a clone of
 * the input array. buildResult returns that clone, which becomes the dialog's output. Selection
 * enables edit for exactly one row and delete for one or more rows.
 */
package com.cm55.gs.swt.varcol;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.swt.exportsettings.ListTablePanel;
import com.cm55.gs.swt.exportsettings.ListTablePanel.SelectionRange;
import com.cm55.gs.swt.exportsettings.ObjectTreePanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.sum.SpanChooser;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.help.HelpPage;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 列設定配列を編集するパネル
 */
public class VarColArrayPanel extends BasePanel {

  /**
   * Dialog that feeds a VarColArrayInput to load and returns buildResult as its result.
   */
  public static class VarColArrayDialog extends InputResultDialog<VarColArrayPanel, VarColArrayInput, VarColArray> {
    public VarColArrayDialog(Control parent, String title) {
      super(parent, title, new VarColArrayPanel());
    }

    @Override
    protected void setInput(VarColArrayInput input) {
      panel.load(input);
    }

    @Override
    protected VarColArray getOutput() {
      return panel.buildResult();
    }
  }

  /**
   * Bundles the array to edit with the root-node holder used to fill the tree panel.
   */
  public static class VarColArrayInput {
    VarColArray columnArray;
    RootNodeHolder treeHandler;
    public VarColArrayInput(VarColArray array, RootNodeHolder treeHandler) {
      this.columnArray = array;
      this.treeHandler = treeHandler;
    }
    
  }
  
  private static final Logger log = LogFactory2.getLogger(VarColArrayPanel.class);

  /** 編集対象Holder */
  private VarColArray columnArray;

  /** 設定名称 */
  @FieldMarker public NameTextField nameText;

  private ObjectTreePanel classTree;

  private ListTablePanel<VarColumn<?,?>> columnTable;

  /** 集計範囲の選択 */
  private SpanChooser rangeSummary;

  @FieldMarker public Button editButton;

  @FieldMarker public Button deleteButton;

  /**
   * {@inheritDoc}
   */
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/common/VarColArray.html");
  }

  public VarColArrayPanel() {

    // Child panels are created first, so their layout items can be placed in the layout built
    // below.
    addPanel(classTree = new ObjectTreePanel());
    addPanel(columnTable = new ColumnTable());
    
    addPanel(rangeSummary = new SpanChooser());
    
    Item2 nameItem = new ItemGroup(
      new Item2[] {
        new TextItem(null, "\u8a2d\u5b9a\u540d\u79f0", new Bind("nameText", NameTextField.class)),
        new TextItem(null, "\u96c6\u8a08\u7bc4\u56f2", rangeSummary.getItem())
      }
      );

    // Weights 30 and 70 split the space between the tree and the column table.
    Item2 columnsItem = new WeightedColumnGroup(new Item2[] {
      new TextItem(null, "\u53ef\u80fd\u5217", classTree.getItem()),
      
      new TextItem(null, "\u8a2d\u5b9a\u5217", new VerticalAttachments(
        null, 
        columnTable.getItem(),
        new HorizontalAttachments(
          null,
          null,
          new ItemGroup(
            new Item2[] {
              new UDButton("editButton", "\u5217\u7de8\u96c6", "edit"),
              new UDButton("deleteButton", "\u5217\u524a\u9664", "delete"),
            }
          )
        )
      ))
    }, new int[] {30, 70});

    panelItem = new ControllerItem(this, new VerticalAttachments(
      nameItem, 
      columnsItem, 
      null
    ));
  }

  /**
   * テーブルを初期化する。
   */
  @Override
  protected void initTable() {
    // The table reports selection changes as SelectionRange events to tableSelection, which is
    // registered by method name.
    columnTable.addListener(SelectionRange.class, this, "tableSelection");

    // Both buttons start disabled because nothing is selected yet.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);

    // 名称にフォーカスを当てる
    nameText.setFocus();
  }


  /**
   * 実際のテーブル
   */
  public class ColumnTable extends ListTablePanel<VarColumn<?,?>> {

    /**
     * Only the enclosing panel creates this table.
     */
    private ColumnTable() {}

    @Override
    protected void bindListTable(DataTable table) {
      table.addColumn("\u8868\u793a\u30bf\u30a4\u30c8\u30eb", 100, SWT.NONE);
      table.addColumn("\u5217\u5e45", 50, 2);
      table.addColumn("\u540d\u79f0", 150, SWT.NONE);
      table.addColumn("\u8aac\u660e", 400, SWT.NONE);
    }

    @Override
    protected String getColumnText(Object object, int column) {
      // The column index follows the order in bindListTable, and any index beyond 3 gives an empty
      // cell.
      VarColumn<?,?> varColumn = (VarColumn<?,?>)object;
      switch (column) {
      case 0:
        return varColumn.getTitle();
      case 1:
        return varColumn.getWidth() + "";
      case 2:
        return varColumn.getName();
      case 3:
        return varColumn.getDescription();
      default:
        return "";
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canDrop(Object source, Integer targetRow, Object data) {

      // 自分自身のドラッグアンドドロップであればなんでもOK
      if (source == this)
        return true;

      // クラスツリーからのドラッグアンドドロップ
      if (source == classTree) {

        // ツリーノードの配列
        Object[] treeNodes = (Object[])data;
        // An empty drag is refused. Otherwise only the first node is checked, so the drop is
        // accepted whenever that first node holds a Class.
        if (treeNodes.length == 0)
          return false;
        
        // 一つ目のノードがクラスであるか
        ObjectTreeNode treeNode = (ObjectTreeNode)treeNodes[0];
        return (treeNode.getObject() instanceof Class);
      }

      // その他はダメ
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dropItems(Object source, Integer nodeIndex, Object data) {

      // 自分のドラッグアンドドロップであれば
      if (source == this) {
        // Reordering within the table uses the inherited drop behaviour.
        super.dropItems(source, nodeIndex, data);
        return;
      }

      // クラスツリーからのドラッグアンドドロップ
      if (source == classTree) {

        // ツリーノード配列
        Object[] treeNodes = (Object[])data;

        // VarColumn配列
        VarColumn<?, ?>[] newInsts = new VarColumn<?, ?>[treeNodes.length];

        // 各ノードに対応するクラスのインスタンスを生成する
        for (int i = 0; i < treeNodes.length; i++) {
          ObjectTreeNode treeNode = (ObjectTreeNode)treeNodes[i];
          // Each dragged node must hold a VarColumn class with an accessible no-argument
          // constructor. If any instantiation fails, InternalError is thrown and nothing is
          // inserted. The new instances are inserted together at the drop row only after all
          // succeed. Drops from any other source do nothing.
          @SuppressWarnings("unchecked") Class<VarColumn<?,?>> clazz = (Class<VarColumn<?,?>>)treeNode.getObject();
          try {
            newInsts[i] = clazz.newInstance();
          } catch (Exception e) {
            // ハンドルしきれず
            throw new InternalError();
          }
        }

        // シート列にアイテムを追加する
        columnTable.insertItems(nodeIndex, newInsts);
      }
    }
  }



  /**
   * Must run after the controls exist. It works on the result of clone rather than
   * input.columnArray itself, and gives that result the current session before filling the span,
   * name, tree and table.
   */
  public void load(VarColArrayInput input) {
    // 列設定のクローンを作成する
    columnArray = (VarColArray)input.columnArray.clone();
    columnArray.setSession(session);

    // 集計範囲(列挙的なもの)
    rangeSummary.setSelectedSpan(columnArray.getCountingSpan());

    // 名称
    nameText.setText(columnArray.getName());

    // ツリーにハンドラを設定
    classTree.setTreeHandler(input.treeHandler);

    // テーブルにHolderを設定
    columnTable.setList(columnArray);
  }


  /**
   * テーブル選択時。選択数に応じてボタンを有効化する。
   * @param e イベント
   */
  @MethodAnnotation
  public void tableSelection(SelectionRange e) {
    // Two selected rows enable delete but not edit, one row enables both, and no rows disable
    // both.
    editButton.setEnabled(e.count == 1);
    deleteButton.setEnabled(e.count > 0);
  }

  /**
   * 列の設定を行う
   * @param e イベント
   */
  @MethodAnnotation
  public void edit(SelectionEvent e) {
    // 選択行
    int[] sels = columnTable.getSelectionIndices();
    // Does nothing unless exactly one row is selected.
    if (sels.length != 1)
      return;

    // 選択行の列定義
    VarColumn<?,?>varColumn = columnTable.getElement(sels[0]);

    // The dialog's apply writes into this same column object, so redrawing afterwards shows the
    // new title and width.
    new ColumnPanel.ColumnDialog(getShell(), varColumn).open(session);

    // 列設定変更後テーブル更新
    columnTable.redraw();

  }

  /**
   * 列を削除する。
   * @param e イベント
   */
  @MethodAnnotation
  public void delete(SelectionEvent e) {
    // 選択行
    int[] sel = columnTable.getSelectionIndices();
    // Nothing is removed when no row is selected.
    if (sel.length == 0)
      return;

    // 選択列を削除する
    columnTable.removeSelected();
  }

  /**
   *
   * @return 新しいVarColArray
   */
  public VarColArray buildResult() {

    // 集計範囲
    columnArray.setCountingSpan(rangeSummary.getSelectedSpan());

    // 設定名
    columnArray.setName(nameText.getText());

    // Returns the same object that load set up, with the span and name copied in from the
    // controls. Column changes made through the table are not re-read here.
    return columnArray;
  }

}
