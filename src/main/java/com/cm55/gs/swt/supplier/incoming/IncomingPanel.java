/*
 * Lets the user build and edit a list of incoming goods rows held in an IncomingModel, show them
 * in a grid and save them. Goods come from the entry panel or from quick registration. Each goes
 * through resolveSupplier and a default quantity before the model appends a row. The grid columns,
 * the event handlers and saveAndCommit all read the same model field, so setModel must run before
 * rows are drawn or events fire. Selecting a row refreshes the detail panel and enables the order,
 * buying and delete buttons. Most actions end by returning focus to the goods entry panel, so the
 * next goods can be entered without clicking.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.biz.supplier.BuyingGroupBase.PlainBuyingGroup;
import com.cm55.gs.bl.supplier.incoming.IncomingModel;
import com.cm55.gs.bl.supplier.incoming.IncomingRow;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.select.SupplierSelectDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;
import com.cm55.gs.swt.supplier.orderedit.OrderInfoPanel;
import com.cm55.ui.Attachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Nested IncomingEditorPart wraps this panel as a dialog. Its input goes to setModel and its
 * output comes from saveAndCommit.
 */
public class IncomingPanel extends BasePanel {

  private static final Logger log;
  
  @Override protected HelpPage getHelp() {
    return helpSource;
  }
  
  public IncomingPanel(HelpPage helpSource) {
    this.helpSource = helpSource;
    staffPanel = new StaffManager.StaffPanel();
    addChild(infoButton = new GoodsInfoPanel());
    addChild(detailPanel = new IncomingDetailPanel());
    addChild(goodsPanel = new GoodsEntryPanel());

    Item2 upperItem = new ItemGroup(new Item2[] {
      new TextItem(null, "仕入先", new NamedLabel("supplierLabel", "")),
      new TextItem(null, "スタッフ", staffPanel.getPanelItem())
    });
    Item2 controlItem = new Attachments.HorizontalAttachments(infoButton.getPanelItem(), goodsPanel.getPanelItem(), new ItemGroup(new Item2[] {
      new UDButton(null, "新規商品", "registerGoods"),
      new UDButton("orderButton", "発注表示", "showOrder"),
      new UDButton("buyingButton", "仕入表示",  "showBuying"),
      new UDButton("deleteButton", "行削除", "deleteRow")
    }));
    
    Item2 bodyItem = new TextItem(null, "", new Attachments.VerticalAttachments(
      null, new Bind("incomingGrid", GridControl2.class), controlItem
    ));
    
    // The grid area and the detail panel share the height in a 65 to 35 ratio, with the supplier
    // and staff row above them.
    panelItem = new ControllerItem(this, new Attachments.VerticalAttachments(
      upperItem,
      new WeightedRowGroup(new Item2[] {bodyItem, detailPanel.getPanelItem()}, new int[] {65, 35}),
      null
    ));

  }
  
  /**
   * グリッドを作成する
   */
  @Override protected void setupControls() {
    // Every column looks up model.getRow(row) each time a cell is drawn, so the grid holds no row
    // data of its own. After the model changes, only the row count or a redraw needs updating.
    incomingGrid.setColumns(
      // 状態
      new TextColumn("状態", "状態状態") {
        // Hold info wins over state, so a held row reads as held even when it is an auto-split
        // child.
        @Override protected String getCellText(int row) {
          IncomingRow.RowInfo info = model.getRow(row);
          if (info.getHoldInfo() != null) return "保留中";
          if (info.getState() == IncomingRow.RowState.CHILD) return "----";
          return "新規";
        }
      },
      // 仕入先
      new Column("仕入先", "仕入先仕入先仕入先") {
        @Override protected String getCellText(int row) {
          Supplier supplier = model.getRow(row).getSupplier();
          return supplier.getName();
        }
      },
      // GCode
      new NumberColumn("ｺｰﾄﾞ", "12345678") {
        @Override protected Number getNumber(int row) {
          return model.getRow(row).getGoods().gds_code;
        }
      },
      // 商品名
      new Column("商品", null) {
        @Override protected String getCellText(int row) {
          return model.getRow(row).getGoodsName();
        }
      },
      // JAN
      new RightAlignedColumn("JAN", "123456789012345") {
        @Override protected String getCellText(int row) {
          return model.getRow(row).getGoods().getJanString();
        }
      },
      // メーカー
      new Column("メーカー", "メーカーメーカーメー") {
        @Override protected String getCellText(int row) {
          return model.getRow(row).getGoods().getMakerName();
        }
      },
      // レジ価
      new RightAlignedColumn("レジ価(込)", "01234567890") {
        @Override protected String getCellText(int row) {
          Goods goods = model.getRow(row).getGoods();
          // The selling price is not stored in the row. It is fetched from the PriceSlot store for
          // today's date on every draw, so it follows price changes made elsewhere.
          PriceSlot.PriceSlotDao store = session.getStore(PriceSlot.class);
          return store.priceOfKind(goods, PriceSlot.PriceKind.Selling, new EDate()).getPrice().toString();
        }
      },
      // 発注日
      new Column("発注日", "1111/11/11**") {
        @Override protected String getCellText(int row) {
          return model.getRow(row).getOrderDateText();
        }
      },
      // 納品日
      new Column("納品日", "1111/11/11**") {
        @Override protected String getCellText(int row) {
          return model.getRow(row).getDeliveryDateText();
        }
      },
      // 入荷数(受入数)
      new RightAlignedColumn("入荷数", "0123456789") {
        @Override protected String getCellText(int row) {
          // 行情報
          return model.getRow(row).getQuantity().toString();
        }
        @Override protected boolean isEditableCell(int row) {return true;}
        // The dialog starts from the goods' gds_frac_quantity, not from the row's current
        // quantity. Cancel (null) and negative input leave the row unchanged, while zero is
        // accepted. The whole grid is redrawn and the detail refreshed, because a quantity change
        // may affect what the detail panel shows.
        @Override protected void onRowClicked(int row) {
          // 行情報
          IncomingRow.RowInfo info = model.getRow(row);
          Goods goods = info.getGoods();
          // 新たな数量を入力させる
          GsQuantity newQuantity = new QuantityInputDialog(getShell(), "入荷数量").setInitialValue(goods.gds_frac_quantity).open();
          // キャンセルなら何もしない
          if (newQuantity == null || newQuantity.isNegative()) return;
          // 行情報に設定
          info.setQuantity(newQuantity);
          // 表示を更新し
          getGrid().redraw();
          // 詳細をリフレッシュし
          refreshDetail();
          // 商品選択パネルにフォーカスを移し
          goodsPanel.setFocus();
        }
      },
      // 最早期限日
      new Column("最早期限日（月）", "最早期限日（月）**") {
        @Override protected String getCellText(int row) {
          return model.getRow(row).getEarliestDateText();
        }
        // Goods whose limit type is NONE ignore the click. Cancelling the picker leaves the old
        // date. Only this row is redrawn, and the detail panel is not refreshed.
        @Override protected void onRowClicked(int row) {
          // 商品を取得し、期限が無いなら何もしない
          IncomingRow.RowInfo info = model.getRow(row);
          if (info.getGoods().getLimitType() == Goods.LimitType.NONE) return;
          // 日付を選択
          EDate date = DatePicker.pick(getShell(), DatePicker.Mode.FUTURE);
          if (date == null) return;
          info.setEarliestDate(date);
          redrawRow(row);
        }
      },
      // 受入
      new Column("受入", "受入受入受入") {
        @Override protected String getCellText(int row) {
          return model.getRow(row).getState().desc;
        }
      }
    );

    // 複数行選択可能とする
    incomingGrid.setMultiSelect(true);
    // テーブル選択イベント
    incomingGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");    
    // ボタンは無効
    orderButton.setEnabled(false);
    // These three buttons stay disabled until gridSelection sees a selected row.
    buyingButton.setEnabled(false);
    deleteButton.setEnabled(false);
    // 商品選択パネル
    goodsPanel.addNamedListener(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsSelection");
    // 商品選択パネルにフォーカス設定
    goodsPanel.setFocus();
  }

  private final void reserved() {}

  //region モデル
  //-----------------------------------------------------------------------------------------------
  //
  // モデル
  //
  //-----------------------------------------------------------------------------------------------

  /** モデル */
  private IncomingModel model;

  /** モデルを設定する */
  public void setModel(IncomingModel incomingModel) {
    // A null model supplier means the rows span several suppliers. The label then says so, and
    // resolveSupplier asks for a supplier each time goods are added.
    model = incomingModel;
    Supplier supplier = model.getSupplier();
    if (supplier != null) supplierLabel.setText(supplier.getName());
    else supplierLabel.setText("（複数仕入先）");
    incomingGrid.setRowCount(model.getRowCount());
  }
  //endregion

  //region 商品選択イベント
  //-----------------------------------------------------------------------------------------------
  //
  // 商品選択イベント
  //
  //-----------------------------------------------------------------------------------------------

  @MethodAnnotation protected void goodsSelection(GoodsEntryPanel.GoodsEntryEvent e) {
    // Goods picked from the entry panel already exist, so isNew is false.
    addGoodsRow(e.goods, false);    
  }
  //endregion

  //region 新規商品登録イベント
  //-----------------------------------------------------------------------------------------------
  //
  // 新規商品登録イベント
  //
  //-----------------------------------------------------------------------------------------------

  @MethodAnnotation public void registerGoods(SelectionEvent e) {
    // 商品登録ダイアログを開く
    Goods goods = new GoodsQuickRegister.GoodsQuickRegisterFactory(getShell()).create(session);
    // A null result means the registration dialog was cancelled. Otherwise the freshly created
    // goods are added with isNew true.
    if (goods == null) return;
    addGoodsRow(goods, true);
  }
  //endregion

  //region 商品を追加する
  //-----------------------------------------------------------------------------------------------
  //
  // 商品を追加する
  //
  //-----------------------------------------------------------------------------------------------

  protected void addGoodsRow(Goods goods, boolean isNew) {

    // The check keeps the string concatenation from running when trace logging is off.
    if (log.isTraceEnabled()) {
      log.trace("goodsFound " + goods);
    }
    
    // 今の仕入先を得る
    Supplier supplier = resolveSupplier();
    // 仕入先選択されなければ、何もしない
    if (supplier == null) return;

    // デフォルトの入荷数量を得る
    GsQuantity defaultQuantity = model.getDefaultQuantity(supplier, goods);

    // 入荷数量がゼロなら、数量入力を出し、数量が入力されたなら
    if (defaultQuantity.isZero()) {
      // The user is asked for a quantity only when the model's default for this supplier and goods
      // is zero. Cancelling aborts the add. For example, a default of zero and an input of 3 add
      // the row with quantity 3. An input of 0 is still accepted, and a negative one aborts after
      // conversion.
      Integer tempQuantity = new IntInputDialog(getShell(), "入荷数量").show();
      if (tempQuantity == null) return;
      // これで量が決まった
      defaultQuantity = new GsQuantity(tempQuantity);
      if (defaultQuantity.isNegative()) return;
    }

    // 商品を追加
    model.addGoods(supplier, goods, defaultQuantity, isNew);
    // グリッドを再構築
    incomingGrid.setRowCount(model.getRowCount());
    // 末尾を選択
    incomingGrid.setSelection(model.getRowCount() - 1, 0);
    // 商品選択パネルにフォーカスを移す
    goodsPanel.setFocus();    
  }
  
  /** 状況に応じた仕入先を得る
   * ＊このモデルに一つのみの仕入先が設定されていれば、それが対象となる
   * ＊設定されていない場合は、ユーザに選択させる
   * @return 仕入先、ないしはnull 
   * 
   */
  protected Supplier resolveSupplier() {
    // モデルの仕入先を見て、設定済みならそれを返す
    Supplier modelSupplier = model.getSupplier();
    // With a single model supplier, no dialog appears. Otherwise the dialog's choice is returned,
    // or null if the user cancels, in which case addGoodsRow adds nothing.
    if (modelSupplier != null) return modelSupplier;
    // 仕入先を選択させる
    SupplierSelectDialog dialog = new SupplierSelectDialog(getShell(), "仕入先選択", "仕入先選択", "仕入先を選択してください");
    return dialog.select(session);
  }
  //endregion

  //region テーブル選択イベント
  //-----------------------------------------------------------------------------------------------
  //
  // テーブル選択イベント
  //
  //-----------------------------------------------------------------------------------------------

  @MethodAnnotation protected void gridSelection(GridEvents.GridSelectionEvent event) {
    // 詳細をリフレッシュ
    refreshDetail();

    // ボタンは無効化
    orderButton.setEnabled(false);
    // All buttons are reset first, so a deselection (row below zero) leaves every button disabled
    // before the early return.
    buyingButton.setEnabled(false);
    deleteButton.setEnabled(false);
    // A negative row means no row is selected.
    if (event.row < 0) return;

    // 行情報
    IncomingRow.RowInfo info =  model.getRow(event.row);
    // 発注行があれば、発注表示に有効
    if (info.getOrderGoods() != null) orderButton.setEnabled(true);
    // 仕入行があれば、仕入表示に有効
    if (info.getBuyingGoods() != null) buyingButton.setEnabled(true);
    // 削除に有効
    deleteButton.setEnabled(true);
    
    // Notifies the goods store's listeners of the selected goods, with this panel as the source.
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.fireChangedRecord(this, info.getGoods());
  }

  /**
   * 商品詳細表示を更新する.
   */
  protected void refreshDetail() {
    // The finally block returns focus to the goods panel on every path, including the early return
    // for no selection.
    try {
      // 選択されている行
      int current = incomingGrid.getSelectedRow();
      // 未選択なら、詳細はクリアして終了
      if (current < 0) {
        detailPanel.clear();
        return;
      }
      // 行情報
      IncomingRow.RowInfo currentInfo = model.getRow(current);
      
      // CHILD and NORMAL rows share the same detail view, keyed by the row's detail key. Suspended
      // and parent rows get their own views. Any other state trips the assertion when assertions
      // are enabled and otherwise leaves the panel as it was.
      switch(currentInfo.getState()) {
        case SUSPEND:
          detailPanel.showSuspended();
          break;
        case CHILD:
        case NORMAL:
          detailPanel.showDetail(currentInfo.getDetailKey());
          break;
        case PARENT:
          detailPanel.showParent();
          break;
        default:
          assert false;
          break;
      }
    } finally {
      // 商品選択パネルにフォーカスを当て
      goodsPanel.setFocus();
    }
  }
  //endregion
  
  //region 発注表示
  //-----------------------------------------------------------------------------------------------
  //
  // 発注表示
  //
  //-----------------------------------------------------------------------------------------------

  @MethodAnnotation public void showOrder(SelectionEvent e) {
    // 選択された発注商品
    SuppOrderGoods orderGoods = model.getRow(incomingGrid.getSelectedRow()).getOrderGoods();
    // The button is enabled only for rows with order goods. This null check still guards a direct
    // call. The order dialog opens read-only.
    if (orderGoods == null) return;
    // 発注グループ
    OrderGroup orderGroup = orderGoods.getOrderGroup();
    // 発注グループダイアログを開く
    new OrderInfoPanel.OrderDialog(getShell()).setEditable(false).open(session, orderGroup);
    // 商品選択パネルにフォーカスを移す
    goodsPanel.setFocus();    
  }
  //endregion

  //region 仕入表示
  //-----------------------------------------------------------------------------------------------
  //
  // 仕入表示
  //
  //-----------------------------------------------------------------------------------------------

  @MethodAnnotation public void showBuying(SelectionEvent e) {
    // 選択された仕入商品
    BuyingGoods buyingGoods = model.getRow(incomingGrid.getSelectedRow()).getBuyingGoods();
    // The buying group is wrapped in PlainBuyingGroup for the dialog, which opens read-only.
    if (buyingGoods == null) return;
    // 仕入グループ
    BuyingGroup buyingGroup = buyingGoods.getBuyingGroup();
    // 仕入ダイアログ
    new BuyingDetailDialog(getShell()).setReadOnly(true).open(session, new PlainBuyingGroup(buyingGroup));
    // 商品選択パネルにフォーカスを移す
    goodsPanel.setFocus();    
  }
  //endregion

  //region 行削除
  //-----------------------------------------------------------------------------------------------
  //
  // 行削除
  //
  //-----------------------------------------------------------------------------------------------

  @MethodAnnotation public void deleteRow(SelectionEvent e) {
    // The finally block restores focus on every exit, including cancel and refusal.
    try {
      // 選択されている行
      int current = incomingGrid.getSelectedRow();
      // 未選択なら終了
      if (current < 0) return;
      // 自動分割による子の行は削除できない
      IncomingRow.RowInfo info = model.getRow(current);
      // Auto-split child rows are refused with a notice. Only parent, normal and suspended rows
      // reach the confirmation.
      if (info.getState() == IncomingRow.RowState.CHILD) {
        SwtUtils.showNotice(getShell(), "自動分割による子の行は削除できません。");
        return;
      }
      // 削除確認。保留行なら保留自体がなかったことになることを表示する
      StringBuilder msg = new StringBuilder();
      msg.append("この行を削除しますか？");
      // For a held row, the message warns that deleting it also discards the hold itself.
      if (info.getHoldInfo() != null) {
        msg.append("\n\n※この行は保留行です。削除すると保留自体がなかったことになります。");
      }
      // A negative answer leaves the model and grid untouched.
      if (!SwtUtils.askRetry(getShell(), msg.toString())) return;

      // 行を削除
      model.delete(current);
      // グリッドを再設定
      int rowCount = model.getRowCount();
      incomingGrid.setRowCount(rowCount);
      // Keeps the selection at the same index, clamped to the new last row. Deleting index 4 of 5
      // rows leaves 4 rows and selects index 3. Deleting the only row gives -1.
      current = Math.min(current, rowCount - 1);
      incomingGrid.setSelection(current, 0);
    } finally {
      // 商品選択パネルにフォーカスを移す
      goodsPanel.setFocus();    
    }
  }
  //endregion
  
  //region 保存
  //-----------------------------------------------------------------------------------------------
  //
  // 保存
  //
  //-----------------------------------------------------------------------------------------------

  /** 保存する */
  public IncomingModel saveAndCommit() {
      
    // 違反があるか確認し
    String violation = model.getHoldWarning();
    // A non-null hold warning must be confirmed. Declining returns null and saves nothing, and the
    // session is not committed.
    if (violation != null) {
      // 警告表示し、ＯＫなら続行
      boolean yes =  SwtUtils.askRetry(getShell(), violation);
      if (!yes) return null;
    }

    // The trace is obtained for this terminal and passed to the model when it builds its
    // transactions.
    Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
    // モデルの保存
    DelayedTrxQueue dmQueue = model.buildTransactions(trace);
    // セッションのトランザクションを終了
    session.commit();
    // 遅延トランザクションを実行する
    if (dmQueue != null) dmQueue.executeWithRetry(session.getDatabase());
    // モデルを返す
    return model;
  }
  //endregion

  /** 入荷ダイアログ */
  public static class IncomingEditorPart extends BasePanel.DialogBase<IncomingPanel,IncomingModel> {
    /**
     * Creates a new IncomingPanel for each dialog instance.
     */
    public IncomingEditorPart(Control parent, String title, HelpPage helpSource) {
      super(parent, title, new IncomingPanel(helpSource));
    }
    
    /**
     * Dialog input is handed straight to setModel, which also sizes the grid.
     */
    @Override protected void setInput(IncomingModel model) {
      panel.setModel(model);
    }

    /**
     * The dialog result is whatever saveAndCommit returns, which is null when the user declines
     * the hold warning.
     */
    @Override protected IncomingModel getOutput() {
      return panel.saveAndCommit();
    }
    
  }
  
  //region フィールド
  //-----------------------------------------------------------------------------------------------
  //
  // フィールド
  //
  //-----------------------------------------------------------------------------------------------

  /** スタッフパネル */
  private StaffManager.StaffPanel staffPanel;
  
  /** 商品情報パネル */
  private GoodsInfoPanel infoButton;
  
  /** 仕入先表示ラベル */
  public @FieldMarker Label2 supplierLabel;
 
  /** 入荷テーブル */
  public @FieldMarker GridControl2 incomingGrid;
  
  /** 詳細パネル */
  private IncomingDetailPanel detailPanel;  

  /** 発注ボタン */
  public @FieldMarker Button orderButton;
  
  /** 仕入ボタン */
  public @FieldMarker Button buyingButton;
  
  /** 削除ボタン */
  public @FieldMarker Button deleteButton;
  
  /** 商品選択パネル */
  private GoodsEntryPanel goodsPanel;

  /**
   * Returned by getHelp for this panel.
   */
  private HelpPage helpSource;
  
  //endregion
  
  static {
    // Logger used by addGoodsRow for trace output.
    log = LogFactory2.getLogger(IncomingPanel.class);
  }

}
