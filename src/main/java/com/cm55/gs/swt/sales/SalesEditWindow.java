/*
 * Edits one customer trade, as an estimate or a sale, through a SaleModel that holds the trade,
 * its goods lines and the receiving. setTrade must run first to build the model and fill the
 * selectors. The grid, the add and remove buttons, and the delivery and payment dialogs then
 * change the model, and each change ends in totalChanged, which syncs the price, the receiving
 * total and the labels. save validates the input, writes through save(Trace, TradeState), commits,
 * runs the queued inventory moves, commits again, and calls deliver for a sale that needs a
 * delivery slip. Launcher maps setTrade and save to the dialog's input and output.
 */
package com.cm55.gs.swt.sales;

import com.cm55.gs.bl.billing.Receiving;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.bl.billing.TradeMethodManager;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.ProcurementMethod;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.customer.CustomerSelectPanel2;
import com.cm55.gs.swt.customer.trade.DeliveryEditPanel.DeliveryEditDialog;
import com.cm55.gs.swt.goods.GoodsSearchPanel.GoodsSearchDialog;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.CellEditor;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 見積・販売の入力。顧客の取引を見積として作り、保存した見積を開いて直す。状態を進行中（または完了）にして保存すると販売になり、
 * 販売区分・回収方法・配送・入金を記録する。入金が合計に足りない分は売掛となり、それには回収方法が要る。
 * 配送の指定がある販売は、その商品を配送として在庫を引き当て、配送リストに出す。
 * 販売状態を仮注にした商品は、販売になると仮受注となり、客注振分で仕入先に発注する。
 */
public class SalesEditWindow extends BasePanel {

  /**
   * These field names match the names given to Bind, NamedLabel and UDButton in the constructor's
   * layout.
   */
  @FieldMarker public GridControl2 goodsGrid;
  @FieldMarker public NameTextField codeEdit;
  @FieldMarker public NameTextField remarksEdit;
  @FieldMarker public Label2 totalLabel, deliveryLabel, receivingLabel;
  @FieldMarker public Button removeButton;

  CustomerSelectPanel2 customerPanel;
  StatusSelector statusSelector;
  SalesCategorySelector categorySelector;
  MethodSelector methodSelector;

  /**
   * Null until setTrade runs. Every grid callback and button handler reads it.
   */
  SaleModel model;

  /** 取り除いた保存済みの明細。保存時に削除する */
  private final List<CustomerTradeGoods> removed = new ArrayList<>();

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/sales/EstimateList.html#Edit");
  }

  public SalesEditWindow() {
    addChild(customerPanel = new CustomerSelectPanel2(null));
    addChild(statusSelector = new StatusSelector());
    addChild(categorySelector = new SalesCategorySelector());
    addChild(methodSelector = new MethodSelector(true, "回収方法"));
    // The third argument of each UDButton names a handler method below, such as "addGoods" or
    // "editPayment".
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new ItemList(
        new TextItem(null, "顧客", customerPanel.getItem()),
        new ItemGroup(statusSelector.getItem(), categorySelector.getItem(), methodSelector.getItem())),
      new Bind("goodsGrid", GridControl2.class),
      new ItemList(
        new HorizontalAttachments(
          new ItemGroup(new TextItem(null, "商品コード", new Bind("codeEdit", NameTextField.class)),
            new UDButton(null, "追加", "addGoods"), new UDButton("removeButton", "削除", "removeGoods")),
          null,
          new NamedLabel("totalLabel", "合計 123,456,789")),
        new HorizontalAttachments(new UDButton(null, "配送", "editDelivery"), new NamedLabel("deliveryLabel", ""), null),
        new HorizontalAttachments(new UDButton(null, "入金", "editPayment"), new NamedLabel("receivingLabel", ""), null),
        new TextItem(null, "備考", new Bind("remarksEdit", NameTextField.class)))));
  }

  @Override
  protected void initialize() {
    goodsGrid.setColumns(new Column[] {
      new NumberColumn("コード", "12345678") {
        @Override protected Number getNumber(int row) { return tradeGoods(row).getGoods().gds_code; }
      },
      new Column("商品名", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override protected String getCellText(int row) { return tradeGoods(row).getGoodsDisplayName(); }
      },
      new RightAlignedColumn("単価", "1234567890") {
        @Override protected String getCellText(int row) { return tradeGoods(row).ctg_real_price.toString(); }
      },
      new RightAlignedColumn("数量", "12345678") {
        @Override protected String getCellText(int row) { return tradeGoods(row).ctg_quantity.toString(); }
        @Override protected boolean isEditable() { return true; }
        @Override protected boolean isEditableCell(int row) { return true; }
        @Override protected CellEditor createEditor(int row) {
          return new QuantityCellEditor() {
            @Override protected GsQuantity quantityAt(int row) { return tradeGoods(row).ctg_quantity; }
            @Override protected boolean validateQuantity(int row, GsQuantity quantity) {
              // A zero or negative quantity is rejected. An accepted one goes into the model, and
              // totals are recomputed at once.
              if (!quantity.isPositive()) return false;
              model.setQuantity(row, quantity);
              totalChanged();
              return true;
            }
          }.setEditable(tradeGoods(row).getGoods().gds_frac_quantity);
        }
      },
      new RightAlignedColumn("金額", "1234567890") {
        // The amount comes from the model's goods item, not the trade goods record.
        @Override protected String getCellText(int row) { return model.getGoodsItem(row).getRealTotal().toString(); }
      },
      new Column("販売状態", "販売状態*") {
        @Override protected String getCellText(int row) { return tradeGoods(row).getMethod().desc; }
        @Override protected boolean isEditableCell(int row) { return true; }
        /** 持帰と仮注を切り替える。配送は「配送」で販売の全商品に指定する */
        @Override protected void onRowClicked(int row) {
          ProcurementMethod method = tradeGoods(row).getMethod().getNextAvailable();
          // Skipping TO_DELIVER leaves only the other available methods in the cycle, so clicks
          // alternate between them.
          if (method == ProcurementMethod.TO_DELIVER) method = method.getNextAvailable();
          tradeGoods(row).setMethod(method);
          redrawRow(row);
        }
      }
    });
  }

  private CustomerTradeGoods tradeGoods(int row) {
    return model.getGoodsItem(row).getTradeGoods();
  }

  /** 取引を与える。nullなら新しい見積 */
  public void setTrade(CustomerTrade trade) {
    // Cleared so that lines removed from a previously loaded trade are not deleted with this one.
    removed.clear();
    if (trade == null) {
      CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
      trade = store.newRecord();
      // A new trade starts as ESTIMATING, and its model is tied to the current terminal.
      trade.setTradeState(TradeState.ESTIMATING);
      model = new SaleModel(trade, Terminal.getCurrent());
    } else {
      model = new SaleModel(trade);
    }
    customerPanel.setCustomer(trade.getCustomer());
    statusSelector.select(trade.getTradeState());
    // The category is looked up only when an id is stored.
    categorySelector.select(trade.ctd_category_id == null ? null : trade.getSalesCategory());
    methodSelector.select(trade.getRecoveryMethod());
    remarksEdit.setText(trade.ctd_remarks == null ? "" : trade.ctd_remarks);
    totalChanged();
  }

  /** 商品コードの商品を一つ加える。コードが空なら商品検索で選ぶ */
  @MethodAnnotation
  public void addGoods(SelectionEvent e) {
    String code = codeEdit.getText().trim();
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // An empty code opens the search dialog. One to nine digits are looked up as a number, so
    // "00123" finds 123. Anything else, such as "12a", gives null and a notice.
    Goods goods = code.length() == 0 ? new GoodsSearchDialog(getShell()).select(session)
        : code.matches("\\d{1,9}") ? goodsStore.findByCode(Integer.valueOf(code)) : null;
    // System goods are the bargains' discount lines, which no code enters.
    if (goods == null || goods.gds_system != null) {
      // When the search dialog returns nothing for an empty code, the method returns silently.
      if (code.length() > 0) SwtUtils.showNotice(getShell(), "商品がありません：" + code);
      return;
    }
    addGoods(goods, GsQuantity.ONE);
    // The code is cleared only on success, so a mistyped code stays for correction.
    codeEdit.setText("");
  }

  void addGoods(Goods goods, GsQuantity quantity) {
    PriceSlot.PriceSlotDao priceStore = session.getStore(PriceSlot.class);
    // The line is appended at the end, priced at the selling price valid today.
    model.insertGoods(model.getRowCount(), goods, priceStore.priceOfKind(goods, PriceSlot.PriceKind.Selling, new EDate()).getSalesPrice(),
        null, quantity, null);
    totalChanged();
  }

  @MethodAnnotation
  public void removeGoods(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    // No selection (-1) or an index past the last row is ignored.
    if (row < 0 || row >= model.getRowCount()) return;
    CustomerTradeGoods goods = tradeGoods(row);
    if (goods.getState() == Record.RecordState.EXISTING) removed.add(goods);
    model.removeRow(row);
    totalChanged();
  }

  @MethodAnnotation
  public void editDelivery(SelectionEvent e) {
    CustomerTrade.DeliveryInfo info = new DeliveryEditDialog(getShell()).showDialog(session, model.getTrade().getDeliveryInfo());
    // Null means the dialog was cancelled, and the trade is left unchanged.
    if (info == null) return;
    model.getTrade().setDeliveryInfo(info);
    totalChanged();
  }

  @MethodAnnotation
  public void editPayment(SelectionEvent e) {
    // The payment window works on the model's receiving. totalChanged then refreshes the receiving
    // label.
    new PaymentEditWindow.Launcher(getShell()).openWith(session, model);
    totalChanged();
  }

  /** 合計を取引と入金に反映して表示し直す。合計が変われば入金はやり直し */
  void totalChanged() {
    CustomerTrade trade = model.getTrade();
    Receiving receiving = model.getReceiving();
    // The receiving total is reset only when the total actually changes. Adding a line resets it,
    // while editing the delivery does not.
    if (!trade.ctd_sales_price.isSameAs(model.getRealTotal().toMoney())) {
      trade.ctd_sales_price = model.getRealTotal().toMoney();
      receiving.setSalesTotal(trade.ctd_sales_price);
    }
    goodsGrid.setRowCount(model.getRowCount());
    goodsGrid.redraw();
    totalLabel.setText("合計 " + trade.ctd_sales_price);
    deliveryLabel.setText(model.needsDeliverySlip() ? trade.getDeliveryInfo().toString() : "配送なし");
    receivingLabel.setText(receiving.describeReceivings());
  }

  /**
   * 選んだ状態で保存する。見積中・承認済は見積、進行中・完了は販売となる。保存できなければ理由を示してnull。
   */
  public CustomerTrade save() {
    TradeState state = statusSelector.getSelected();
    // FIXED and COMPLETED make a sale. ESTIMATING and APPROVAL stay estimates, and any other state
    // is refused.
    boolean sale = state == TradeState.FIXED || state == TradeState.COMPLETED;
    // Checks run in order (no lines, no customer, bad state), and only the first failing message
    // is shown.
    String message = model.getSummary().lineCount == 0 ? "商品が登録されていません"
        : customerPanel.getCustomer() == null ? "顧客を指定してください"
        : !sale && state != TradeState.ESTIMATING && state != TradeState.APPROVAL ? "状態は見積中・承認済・進行中・完了のいずれかです"
        : null;
    if (message == null && sale) {
      Receiving.ReceivingStatus status = model.getReceiving().computeStatus();
      if (!status.isSettled()) message = status.describe();
      else if (!status.isBalanceOk() && methodSelector.getSelected() == null) message = "入金の不足を売掛とするには回収方法を指定してください";
    }
    if (message != null) {
      SwtUtils.showNotice(getShell(), message);
      return null;
    }
    // 販売になる時と初めて保存する時に、その日時と担当を記録する
    Trace trace = sale || model.getTrade().ctd_trace_id == null ? TerminalTraceFactory.getTerminalTrace(getShell(), session) : null;
    DelayedTrxQueue transactions = save(trace, state);
    // The trade and lines are committed before the queued inventory moves run, and the moves get a
    // commit of their own.
    session.commit();
    transactions.execute(session);
    session.commit();
    // Runs after the commits because deliver reloads the trade by id.
    if (sale && model.needsDeliverySlip()) deliver();
    return model.getTrade();
  }

  /**
   * 取引と明細を保存する。traceがあれば取引の日時と担当とする。販売なら入金を記録し、足りない分を売掛とし、販売した商品を端末の倉庫から出庫する。
   * 在庫の移動は返されたキューとして、コミットの後で実行する。
   */
  DelayedTrxQueue save(Trace trace, TradeState state) {
    CustomerTrade trade = model.getTrade();
    boolean sale = state == TradeState.FIXED || state == TradeState.COMPLETED;
    trade.setCustomer(customerPanel.getCustomer());
    SalesCategory category = categorySelector.getSelected();
    trade.ctd_category_id = category == null ? null : category.f_id;
    RecoveryMethod method = methodSelector.getSelected();
    trade.ctd_recovery_method_id = method == null ? null : method.f_id;
    trade.ctd_remarks = remarksEdit.getText();
    // The stored trace is replaced only when a new one is given.
    if (trace != null) trade.ctd_trace_id = trace.f_id;
    // Recomputed here instead of relying on the last totalChanged.
    trade.ctd_sales_price = model.getRealTotal().toMoney();
    trade.setTradeState(state);
    DelayedTrxQueue transactions = new DelayedTrxQueue();
    Receiving receiving = model.getReceiving();
    if (sale) {
      trade.ctd_received_amount = receiving.getReceivedTotal();
      trade.ctd_on_sales_receiving = receiving.getReceivedTotal();
      trade.updateStateAndReceivable();
    }
    trade.write(null);
    // The list is emptied after deleting, so saving again does not delete the same lines twice.
    for (CustomerTradeGoods goods : removed) goods.delete(null);
    removed.clear();
    Terminal terminal = Terminal.getCurrent();
    CustomerGoodsState.CustomerGoodsStateTable states = session.getStore(CustomerGoodsState.class);
    for (int row = 0; row < model.getRowCount(); row++) {
      CustomerTradeGoods goods = tradeGoods(row);
      // Precondition: trace is non-null for a sale, since its date feeds the gross profit.
      if (sale) goods.updateGrossProfit(trace.trc_date);
      goods.write(null);
      // 仮注の商品は販売で仮受注となり、客注振分で発注される。まだ店に無いので出庫しない
      if (sale && goods.getMethod() == ProcurementMethod.ASSUMED_ORDER) {
        // This creates a state record instead of an inventory move.
        states.create(goods, CustomerGoodsState.GoodsStateKind.ASSUMED_ORDER);
        continue;
      }
      // Each other sold line queues a delivery move out of the terminal's depot, tagged with the
      // trace id.
      if (sale) transactions.add(new InventoryMove.SubFromDepot(session, trace.f_id, goods.ctg_goods_id, goods.ctg_quantity,
          terminal.trm_depot_id, InventoryMove.MoveType.DELIVERY));
    }
    // Estimates skip gross profit and the receiving record.
    if (!sale) return transactions;
    trade.calcGrossProfit();
    receiving.write(trade);
    return transactions;
  }

  /** 販売の商品をすべて配送にし、在庫を引き当てる。配送リストで配送を作れるようになる */
  void deliver() {
    // The manager loads the saved trade by id, which is why it runs after commit.
    TradeMethodManager methods = new TradeMethodManager(session, model.getTrade().f_id);
    for (int row = 0; row < methods.getItems().getRowCount(); row++) {
      SaleModel.GoodsItem item = methods.getItems().getGoodsItem(row);
      // One toggle for each goods item that is not excluded. Null items are skipped.
      if (item != null && !item.isExcluded()) methods.toggleMethod(item);
    }
    methods.createTransactions();
    session.commit();
  }

  public static class Launcher extends DialogBase<SalesEditWindow, CustomerTrade> {
    public Launcher(Control control) {
      super(control, "見積・販売", new SalesEditWindow());
    }

    @Override
    protected void setInput(CustomerTrade trade) {
      panel.setTrade(trade);
    }

    @Override
    protected CustomerTrade getOutput() {
      // Null when save refuses, after it has shown the reason.
      return panel.save();
    }
  }
}
