/*
 * Manages set-purchase goods: a parent grid lists every set held by a ChildGoodsManager, and
 * selecting a row loads that set's children into a second grid with a breakup summary and a total.
 * initControls must run before any grid callback, because it creates the manager the column
 * renderers read. selectedSet, the entry for the selected parent row, is shared by the child
 * columns, the summary and the child-editing handlers. Button handlers add or delete sets, add or
 * remove children, change a child's quantity, edit breakup flags through BreakupSettingPanel's
 * dialog and open goods edit windows under a lock, then refresh row counts, redraws, summary and
 * button states.
 */
package com.cm55.gs.swt.goods.breakup;

import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.gs.bl.pricing.ChildGoodsManager;
import com.cm55.gs.bl.pricing.ChildGoodsManager.ParentEntry;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsSearchPanel.GoodsSearchDialog;
import com.cm55.gs.swt.goods.GoodsEditPanel.GoodsEditWindow;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

// セット仕入商品管理ページ
//
//  ここでの設定が、入荷時や陳列時に自動分割されるかどうかを決定する。
//
public class GoodsSetPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(GoodsSetPanel.class);

  /**
   * Single price reference date used by every price column and by the child total; it is built
   * once with the no-argument constructor and never reassigned.
   */
  private EDate priceDate = new EDate();
  
  @FieldMarker public GridControl2 parentGrid;
  @FieldMarker public Label settingSummaryLabel;
  
  
  @FieldMarker public Group childGroup;
  @FieldMarker public GridControl2 childGrid;
  
  @FieldMarker public Button editSettingButton;
  @FieldMarker public Button editParentGoodsButton;
  @FieldMarker public Button deleteSetButton;
  @FieldMarker public Button addChildButton;
  @FieldMarker public Button removeChildButton;
  @FieldMarker public Button editChildGoodsButton;
  @FieldMarker public Label childTotalLabel;
  
  public GoodsSetPanel() {
    
    // 一番左側の親商品部分
    Item2 parentButtons = new ItemList(new Item2[] {
        new UDButton(null, "新規セット", "newParent"),
        new UDButton("deleteSetButton", "セット削除", "deleteParent")
    });
    Item2 parentItem = new TextItem(null, "セット親商品リスト", 
        new BorderAttachments.Horizontal(null,
            new BorderAttachments.Vertical(null, new Bind("parentGrid", GridControl2.class), null),
            new AlignedItem.Top(parentButtons)));
          
    // 子商品部分
    
    // ボタン群
    Item2 childButtons = new ItemList(new Item2[] {
      new UDButton("editSettingButton", "分割編集", "editParent"),
      new UDButton("editParentGoodsButton", "親商品編集", "editParentGoods"),
      new LabelItem(null, ""),
      new UDButton("addChildButton", "子追加", "addChild"),
      new UDButton("removeChildButton", "子除去", "removeChild"),
      new LabelItem(null, ""),
      new UDButton("editChildGoodsButton", "子商品編集", "editChildGoods")
    });
    Item2 childItem = new TextItem("childGroup", "子商品", 
        new BorderAttachments.Horizontal(null,
            new BorderAttachments.Vertical(
                new ItemList(new Item2[] {new LabelItem("settingSummaryLabel", "")}),
                new Bind("childGrid", GridControl2.class),
                new LabelItem("childTotalLabel", "")),
            new AlignedItem.Top(childButtons)));


    // Weights of 50 and 50 give the parent list and the child section equal shares.
    Item2 gridItem = new WeightedRowGroup(new Item2[] {parentItem, childItem}, new int[] {50, 50});
    
    
    panelItem = new ControllerItem(this,
        new BorderAttachments.Horizontal(null, gridItem, null));
  }
  
  @Override
  protected void initControls() {
    // Created here rather than in the constructor because it needs the session; every parent
    // column callback below reads through this manager.
    parentSetModel = new ChildGoodsManager(session);
    
    // 親商品
    parentGrid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          // Cells are pulled by row index on demand, so the grid's row count has to be kept equal
          // to parentSetModel.getParentCount() whenever sets are added or removed.
          return parentSetModel.getParent(row).record.getGoods().gds_code;
        }
      },
      new Column("商品名", null) {
        @Override
        protected String getCellText(int row) {
          return parentSetModel.getParent(row).record.getGoods().getFullName();
        }
      },
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        protected String getCellText(int row) {
          return parentSetModel.getParent(row).record.getGoods().getMakerName();
        }
      },
      new NumberColumn("子数", "012345678") {
        @Override
        protected Number getNumber(int row) {
          // Number of child records of the set, which is the count shown in the child grid when
          // this row is selected.
          return parentSetModel.getParent(row).record.getChildren().length;
        }
      },
      new TextColumn("入荷時分割", "入荷時分割*") {
        @Override
        protected String getCellText(int row) {
          // A circle mark shows the flag is on; an empty cell means off.
          if (parentSetModel.getParent(row).record.spr_breakup_on_incoming) return "○";
          return "";
        }
      },
      new TextColumn("陳列時分割", "陳列時分割*") {
        @Override
        protected String getCellText(int row) {
          if (parentSetModel.getParent(row).record.spr_breakup_on_store) return "○";
          return "";
        }
      },
      new RightAlignedColumn("売価(込)", "12345678901234") {
        @Override
        protected String getCellText(int row) {
          Goods goods = parentSetModel.getParent(row).record.getGoods();
          return goods.getPurchasePrice(priceDate, PriceKind.Selling).toString();
        }
      },
      new RightAlignedColumn("原価(別)", "12345678901234") {
        @Override
        protected String getCellText(int row) {
          Goods goods = parentSetModel.getParent(row).record.getGoods();
          return goods.getSellingPrice(priceDate, PriceKind.StdPurchase).add(goods.getSellingPrice(priceDate, PriceKind.Carfare)).toString();
        }
      }
    });
    
    // 子商品
    childGrid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          // Child cells read selectedSet, so they only make sense while a parent is selected;
          // parentSelection drops the row count to 0 when none is.
          return selectedSet.getChild(row).getGoods().gds_code;
        }
      },
      new Column("商品名", null) {
        @Override
        protected String getCellText(int row) {
          return selectedSet.getChild(row).getGoods().getFullName();
        }
      },
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        protected String getCellText(int row) {
          return selectedSet.getChild(row).getGoods().getMakerName();
        }
      },
      new RightAlignedColumn("売価(込)", "12345678901234") {
        @Override
        protected String getCellText(int row) {
          Goods goods = selectedSet.getChild(row).getGoods();
          return goods.getPurchasePrice(priceDate, PriceKind.Selling).toString();
        }
      },
      new RightAlignedColumn("原価(別)", "12345678901234") {
        @Override
        protected String getCellText(int row) {
          Goods goods = selectedSet.getChild(row).getGoods();
          return goods.getSellingPrice(priceDate, PriceKind.StdPurchase).add(goods.getSellingPrice(priceDate, PriceKind.Carfare)).toString();
        }
      },
      new RightAlignedColumn("構成数量", "123456789") {
        @Override
        protected String getCellText(int row) {
          return selectedSet.getChild(row).scd_quantity.toString();
        }
        @Override
        protected void onRowClicked(int row) {
          // Clicking a quantity cell opens the quantity dialog for that child row.
          editQuantity(row);
        }
        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
      }
    });
    childTotalLabel.setAlignment(SWT.RIGHT);
    
    // Run once the columns exist so the tracked buttons match the grids' initial selection; the
    // new-set button has no field and is never disabled here.
    updateButtonStates();
  
    // 親商品グリッドの行数とイベント設定
    parentGrid.setRowCount(parentSetModel.getParentCount());
    parentGrid.setMultiSelect(true);
    // Selection events are routed by name to the parentSelection method of this object;
    // childSelection is wired the same way below.
    parentGrid.addListener(GridEvents.GridSelectionEvent.class, this, "parentSelection");

    childGrid.setMultiSelect(true);
    childGrid.addListener(GridEvents.GridSelectionEvent.class, this, "childSelection");
  }
  
  private final void reset() {
  }
  
  /** マネージャ*/
  private ChildGoodsManager parentSetModel;
  
  //// 親商品選択 ////ここから
  
  /** 選択セット親 */
  private ParentEntry selectedSet;
  
  /** セット一覧grid選択イベント */
  @MethodAnnotation
  public void parentSelection(GridEvents.GridSelectionEvent e) {
    
    // A negative row means no parent is selected: selectedSet is cleared so every child handler
    // returns early, and the child grid and group title are emptied.
    if (e.row<0) {
      selectedSet = null;
      childGrid.setRowCount(0);
      childGroup.setText("");
    } else {
    
      // 子商品グリッドを再初期化
      selectedSet = parentSetModel.getParent(e.row);
      Goods goods = selectedSet.getRecord().getGoods();
      // The child group title becomes the parent goods code and full name, for example code 1001
      // gives "1001：" followed by the name.
      childGroup.setText(goods.gds_code + "：" + goods.getFullName());
      childGrid.setRowCount(selectedSet.childCount());
  
      // 商品ストア
      GoodsStore goodsStore = session.getStore(Goods.class);
      // Notifies the goods store's listeners with this parent's goods, using null as the first
      // argument.
      goodsStore.fireChangedRecord(null, parentSetModel.getParent(e.row).record.getGoods());
    }
    // Both branches end here so the summary and buttons are refreshed after selectedSet has been
    // updated, since both depend on it.
    updateSummary();
    updateButtonStates();
  }

  /** サマリを更新している */
  private void updateSummary() {
    // Checks the grid selection but then reads selectedSet, relying on parentSelection having kept
    // the two in step.
    int row = parentGrid.getSelectedRow();
    if (row < 0) {
      settingSummaryLabel.setText("");
      childTotalLabel.setText("");
    } else {
      // describeBreakup turns the record's flags into text; calcTotal gives the set's total at
      // priceDate.
      settingSummaryLabel.setText(selectedSet.getRecord().describeBreakup());
      childTotalLabel.setText(selectedSet.calcTotal(priceDate).toString());
    }
  }
  
  @MethodAnnotation
  public void childSelection(GridEvents.GridSelectionEvent  e) {
    updateButtonStates();
    // Button states are updated before this return so clearing the child selection still disables
    // the child buttons.
    if (e.row<0) return;
    GoodsStore goodsStore = session.getStore(Goods.class);
    // Tells the goods store's listeners which child goods is now selected.
    goodsStore.fireSelected(null, selectedSet.getChild(e.row).getGoods());
  }
  
  private void updateButtonStates() {
    int parentRow = parentGrid.getSelectedRow();
    int childRow = childGrid.getSelectedRow();
    // Set-level actions need only a parent row; removing or editing a child also needs a child
    // row.
    editSettingButton.setEnabled(parentRow >= 0);
    deleteSetButton.setEnabled(parentRow >= 0);
    editParentGoodsButton.setEnabled(parentRow >=0);
    addChildButton.setEnabled(parentRow >= 0);
    removeChildButton.setEnabled(parentRow >= 0 && childRow >= 0);
    editChildGoodsButton.setEnabled(parentRow >= 0 && childRow >= 0);
  }
  
  //// 親商品選択 ////ここまで
  
  //// セット編集メソッド
  
  @MethodAnnotation
  public void newParent(SelectionEvent e) {
    
    if (logger.isTraceEnabled()) logger.trace("newParent");
    
    // 商品選択
    Goods goods = new GoodsSearchDialog(getShell()).select(session);
    // Without a chosen goods nothing is created.
    if (goods == null) return;
    
    // 新しいセットを生成してモデルに追加
    String error = parentSetModel.addParent(goods);
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return;
    }
    
    // Gridを再描画。
    parentGrid.setRowCount(parentSetModel.getParentCount());
    // Selects the last row, where the new set is expected after addParent.
    parentGrid.setSelection(parentSetModel.getParentCount() - 1, 0);
  }
  
  @MethodAnnotation
  public void editParentGoods(SelectionEvent e) {
    
    if (logger.isTraceEnabled()) logger.trace("editParentGoods");
    
    // 選択されていなければ何もしない
    int row = parentGrid.getSelectedRow();
    if (row < 0) return;
    
    // 親商品編集ロックを試みる
    Goods goods = parentSetModel.getParent(row).getRecord().getGoods();
    // tryLock returns null when the lock is taken, otherwise a message explaining why, which is
    // shown as text instead of opening the editor.
    Object message = goods.tryLock(null);
    if (message != null) {
      SwtUtils.showNotice(getShell(), message + "");
      return;
    }
    
    // 編集
    new GoodsEditWindow(getShell()).edit(session, goods.f_id);
    
    // 商品を再描画する
    parentGrid.redrawRow(row);
  }
  
  @MethodAnnotation
  public void editParent(SelectionEvent e) {
    
    // 選択セットを取得
    int row = parentGrid.getSelectedRow();
    SetParent parent = parentSetModel.getParent(row).record;
    
    // 編集
    parent = new BreakupSettingPanel.BreakupSettingDialog(getShell()).show(session, parent);
    // A null result from the dialog leaves the record unwritten and the display unchanged.
    if (parent == null) return;
    // Writes the record the dialog returned, which is the same object readParent changed, then
    // refreshes the summary and the row's flag columns.
    parent.write(null);
    
    // 表示更新
    updateSummary();
    parentGrid.redrawRow(row);
  }
  
  
  @MethodAnnotation
  public void deleteParent(SelectionEvent e) {
    
    if (logger.isTraceEnabled()) logger.trace("deleteParent");
    
    // 選択セットを取得
    int row = parentGrid.getSelectedRow();
    if (row < 0) return;
    
    // 確認
    boolean yes = SwtUtils.askYesNo(getShell(),
        "このセット仕入商品設定を削除してよろしいですか？"
    );
    if (!yes) return;
    
    // 削除
    String error = parentSetModel.removeParent(row);
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return;
    }
    
    parentGrid.setRowCount(parentSetModel.getParentCount());
    // If the deleted row was the last one, selection moves up one: with 3 sets and row 2 deleted,
    // 2 remain and row 1 is selected.
    if (row >= parentSetModel.getParentCount()) row--;
    parentGrid.setSelection(row, 0);
  }
  
  @MethodAnnotation
  public void addChild(SelectionEvent e) {
    if (selectedSet == null) return;
    
    Goods goods = new GoodsSearchDialog(getShell()).select(session);
    if (goods == null) return;
    
    // addChild returns null on success or an error message, shown without touching the child grid.
    String error = selectedSet.addChild(goods);
    if (error!=null) {
      SwtUtils.showNotice(getShell(), error);
      return;
    }
    
    childGrid.setRowCount(selectedSet.childCount());
    // The last child row is selected and the summary refreshed, since the total now includes the
    // added child.
    childGrid.setSelection(selectedSet.childCount() - 1, 0);
    updateSummary();
  }
  
  @MethodAnnotation
  public void removeChild(SelectionEvent e) {
    if (selectedSet == null) return;
    
    int row = childGrid.getSelectedRow();
    if (row < 0) return;
    
    boolean yes = SwtUtils.askYesNo(getShell(), "この子商品を除去します。よろしいですか？");
    if (!yes) return;
        
    // removeChild may throw DbException; the row count and summary change only if it succeeds,
    // otherwise the exception text is shown.
    try {
      selectedSet.removeChild(row);
      childGrid.setRowCount(selectedSet.childCount());
      updateSummary();
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "操作できません：" + ex);
    }
  }
  
  @MethodAnnotation
  public void editChildGoods(SelectionEvent e) {

    if (logger.isTraceEnabled()) logger.trace("editChildGoods");
    
    if (selectedSet == null) return;
    
    // 選択されていなければ何もしない
    int row = childGrid.getSelectedRow();
    if (row < 0) return;
    
    // 商品編集ロック
    Goods goods = selectedSet.getChild(row).getGoods();
    // Same locking rule as for the parent goods: a non-null message blocks editing.
    Object message = goods.tryLock(null);
    if (message != null) {
      SwtUtils.showNotice(getShell(), message+"");
      return;
    }
    
    // 商品編集
    new GoodsEditWindow(getShell()).edit(session, goods.f_id);
    
    // 商品表示更新
    childGrid.redrawRow(row);
    // The summary is refreshed because editing the goods can change prices that feed the child
    // total.
    updateSummary();
  }
  
  private void editQuantity(int row) {
    // row comes from a clicked cell; a negative row is ignored.
    if (row < 0) return;
    
    GsQuantity qty =  new QuantityInputDialog(getShell(), "構成数量").open();
    // A null quantity from the dialog leaves the child unchanged.
    if (qty == null) return;
    // setChildQuantity returns null when the quantity is accepted, after which the row and total
    // are redrawn; otherwise its message is shown.
    String error = selectedSet.setChildQuantity(row, qty);
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return;
    }
    childGrid.redrawRow(row);
    updateSummary();
  }
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/goods/Set.html");
  }

  /**
   * Page factory that shows this panel with a goods info panel in its button area.
   */
  public static class SetListPage extends PanelFactory<GoodsSetPanel> {

    private GoodsInfoPanel infoButton;
    
    /**
     * セット仕入商品リストページを生成する
     * @param parentControl パネルの親コントロール
     */
    public SetListPage(Control parentControl) {
      super(parentControl, "セット仕入商品リスト", new GoodsSetPanel());
    }

    @Override
    protected Item2 buttonsItem() {
      infoButton = new GoodsInfoPanel();
      return infoButton.createItem();
    }
    
    @Override
    public void open(Session session) {
      // infoButton is created in buttonsItem, so that method must have run before open sets it up
      // with the session and shell.
      infoButton.setup(session, getShell());
      super.open(session);
    }
    
  }

}
