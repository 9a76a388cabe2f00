package com.cm55.gs.swt.register.sale;

import com.cm55.gs.bl.billing.Receiving;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.SalesCategory.SalesSystem;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.goods.GoodsSearchPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.register.SelectionDialog;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;

/**
 * 販売登録。商品コード・JANを入力して明細に加え、金種を指定して預かり金額を入力し、
 * 確認の上で取引を保存してレシートを印字する。
 * <ul>
 * <li>数字＋実行：商品コードまたはJANで商品を加える</li>
 * <li>数字＋金種指定入金：その金額を選んだ支払方法で預かる</li>
 * <li>数字＋顧客指定：顧客を検索して指定する</li>
 * <li>実行（入力なし）：販売を確定する</li>
 * </ul>
 */
public class SalePanel extends BasePanel implements RegisterTab {

  private static final Logger log = LogFactory2.getLogger(SalePanel.class);

  public @FieldMarker Label customerLabel;
  public @FieldMarker GridEvents registerGrid;
  public @FieldMarker Label receivingLabel;
  public @FieldMarker Label warningLabel;
  public @FieldMarker RegisterEdit registerEdit;

  public @FieldMarker AmountLabel totalLabel;
  public @FieldMarker AmountLabel taxLabel;
  public @FieldMarker AmountLabel entrustedLabel;
  public @FieldMarker AmountLabel changeLabel;

  private final SlipPrinter slip;
  private KeyDefinitions keyDefinitions;
  private Font font;

  /** 登録中の販売 */
  protected SaleModel model;

  public SalePanel(SlipPrinter slip, Session session) {
    this.slip = slip;
    Preference.PreferenceStore p = (Preference.PreferenceStore) session.getStore(Preference.class);
    keyDefinitions = p.getOrCreateInstance(KeyDefinitions.class, true);

    Item2 totalItem = new PairedGroup(
        new LabelItem(null, "　合計"), new Bind("totalLabel", AmountLabel.class),
        new LabelItem(null, "　内消費税"), new Bind("taxLabel", AmountLabel.class),
        new LabelItem(null, "　預かり"), new Bind("entrustedLabel", AmountLabel.class),
        new LabelItem(null, "　お釣り"), new Bind("changeLabel", AmountLabel.class));

    Item2 borderItem = new BorderAttachments.VerticalAttachments(
        new LabelItem("customerLabel", ""),
        new Bind("registerGrid", GridEvents.class),
        new ItemList(
            new TextItem(null, "合計", totalItem),
            new LabelItem("receivingLabel", ""),
            new ItemGroup(new Bind("registerEdit", RegisterEdit.class), new LabelItem("warningLabel", "")),
            new LabelItem(null, describeKeys())));
    panelItem = new ControllerItem(this, new TextItem(null, "販売", borderItem));
  }

  /** 使えるキーの説明 */
  private String describeKeys() {
    StringBuilder buf = new StringBuilder();
    for (RegisterFunction func : new RegisterFunction[] { RegisterFunction.RECEIVE_BY_METHOD,
        RegisterFunction.CUSTOMER_SELECT, RegisterFunction.GOODS_SELECT, RegisterFunction.DELETE_ONE_ITEM }) {
      KeyCode key = keyDefinitions.getKey(func);
      if (key != null) buf.append(key.abbreviation + ":" + func.abbreviation + "　");
    }
    return buf.toString();
  }

  @Override
  protected void initialize() {
    registerGrid.setColumns(new Column[] { nameColumn, unitPriceColumn, quantityColumn, amountColumn });
    registerGrid.setFocusTarget(registerEdit.getControl());

    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    registerEdit.mankenKey = keyDefinitions.getKey(RegisterFunction.MANKEN);
    RegisterEdit.RegisterEditorConfig config = new RegisterEdit.RegisterEditorConfig();
    config.setFunctionKeys(keyDefinitions.getKeys(RegisterFunction.ENTER, RegisterFunction.ENTER2,
        RegisterFunction.RECEIVE_BY_METHOD, RegisterFunction.CUSTOMER_SELECT, RegisterFunction.GOODS_SELECT,
        RegisterFunction.DELETE_ONE_ITEM));
    config.setEnterKeys(keyDefinitions.getKeys(RegisterFunction.ENTER, RegisterFunction.ENTER2,
        RegisterFunction.RECEIVE_BY_METHOD, RegisterFunction.CUSTOMER_SELECT));
    registerEdit.setConfig(config);
    registerEdit.addListener(RegisterEdit.RegisterEditEventFired.class, this, "registerEditEvent");

    newSale();
  }

  @MethodAnnotation
  public void registerEditEvent(RegisterEdit.RegisterEditEventFired e) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent " + e);
    clearWarning();
    RegisterFunction func = keyDefinitions.getFunction(e.key);
    if (func == null || e instanceof RegisterEdit.RegisterEditEventEmpty) return;
    String text = e instanceof RegisterEdit.RegisterEditEventNumber ? ((RegisterEdit.RegisterEditEventNumber) e).text : null;
    switch (func) {
      case ENTER:
      case ENTER2:
        if (text != null) addGoods(text);
        else settle();
        break;
      case RECEIVE_BY_METHOD:
        if (text != null) receive(text);
        else showWarning("金額を入力してください");
        break;
      case CUSTOMER_SELECT:
        if (text != null) selectCustomer(text);
        else showWarning("顧客の検索文字を入力してください");
        break;
      case GOODS_SELECT:
        selectGoods();
        break;
      case DELETE_ONE_ITEM:
        deleteSelectedRow();
        break;
      default:
        break;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // 明細
  //////////////////////////////////////////////////////////////////////////////

  /** 新しい販売を始める。保存していない変更は捨てる */
  protected void newSale() {
    session.rollback();
    TradeStore tradeStore = session.getStore(CustomerTrade.class);
    CustomerTrade trade = tradeStore.newRecord();
    trade.ctd_category_id = SalesCategory.getSalesCategory(session, SalesSystem.REGISTER).f_id;
    model = new SaleModel(trade, Terminal.getCurrent());
    customerLabel.setText("顧客：なし");
    refresh();
  }

  /** 商品コードまたはJANの商品を一つ加える */
  protected void addGoods(String code) {
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    Goods[] found = goodsStore.findByJan(code);
    Goods goods = found.length > 0 ? found[0] : null;
    if (goods == null && code.length() <= 9) goods = goodsStore.findByCode(Integer.valueOf(code));
    if (goods == null) {
      showWarning("商品がありません：" + code);
      return;
    }
    addGoods(goods);
  }

  protected void addGoods(Goods goods) {
    PriceSlot.PriceSlotDao priceStore = (PriceSlot.PriceSlotDao) session.getStore(PriceSlot.class);
    int row = model.getRowCount();
    model.insertGoods(row, goods,
        priceStore.priceOfKind(goods, PriceSlot.PriceKind.Selling, new EDate()).getSalesPrice(), null, GsQuantity.ONE, null);
    totalChanged();
    registerGrid.selectRow(row);
  }

  private void selectGoods() {
    Goods goods = new GoodsSearchPanel.GoodsSearchDialog(registerGrid.getControl()).select(session);
    if (goods != null) addGoods(goods);
    registerEdit.setFocus();
  }

  private void deleteSelectedRow() {
    int row = registerGrid.getSelectedRow();
    if (row < 0 || row >= model.getRowCount()) {
      showWarning("行が選択されていません");
      return;
    }
    model.removeRow(row);
    totalChanged();
  }

  /** 合計が変わった。預かりは取り消される */
  private void totalChanged() {
    model.getReceiving().setSalesTotal(model.getRealTotal().toMoney());
    model.getTrade().ctd_sales_price = model.getRealTotal().toMoney();
    refresh();
  }

  private void selectCustomer(String text) {
    Customer customer;
    try {
      customer = CustomerSelector.selectCustomer(registerGrid.getControl(), font, session, text);
    } catch (RuntimeException ex) {
      showWarning(ex.getMessage());
      return;
    }
    if (customer == null) return;
    model.getTrade().setCustomer(customer);
    customerLabel.setText("顧客：" + customer.getName());
  }

  //////////////////////////////////////////////////////////////////////////////
  // 入金
  //////////////////////////////////////////////////////////////////////////////

  /** 支払方法を選んで預かり金額を設定する */
  protected void receive(String text) {
    if (model.getSummary().lineCount == 0) {
      showWarning("商品が登録されていません");
      return;
    }
    CustomerPayMethod.CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
    final CustomerPayMethod[] methods = store.findForCounter(false);
    CustomerPayMethod method = SelectionDialog.show(registerGrid.getControl(), "支払方法選択", methods, font, session,
        new Column[] { new Column("支払方法", null) {
          @Override
          protected String getCellText(int row) {
            return methods[row].cpm_name;
          }
        } });
    if (method != null) receive(method, new GsMoney(Long.parseLong(text)));
    registerEdit.setFocus();
  }

  protected void receive(CustomerPayMethod method, GsMoney amount) {
    model.getReceiving().setReceiving(method, amount);
    refresh();
  }

  //////////////////////////////////////////////////////////////////////////////
  // 確定
  //////////////////////////////////////////////////////////////////////////////

  /** 預かりが足りていれば確認の上で保存し、レシートを印字して次の販売に移る */
  protected void settle() {
    if (model.getSummary().lineCount == 0) {
      showWarning("商品が登録されていません");
      return;
    }
    Receiving.ReceivingStatus status = model.getReceiving().computeStatus();
    if (!status.isBalanceOk()) {
      showWarning(status.describe().length() > 0 ? status.describe() : "入金を指定してください");
      return;
    }
    if (!SaleConfirmPanel.showConfirm(registerGrid.getControl(), font, session, model)) return;
    Staff staff = StaffManager.chooseStaff(registerGrid.getControl(), session);
    if (staff == null) return;

    DelayedTrxQueue transactions = save(Terminal.getCurrent(), staff);
    session.commit();
    transactions.execute(session);
    session.commit();

    slip.printSale(model);
    newSale();
  }

  /**
   * 取引・明細・入金を保存し、端末の残高に入金を加える。
   * 在庫からの出庫は返されたキューとして、コミットの後で実行する。
   */
  protected DelayedTrxQueue save(Terminal terminal, Staff staff) {
    Trace.TraceStore traceStore = session.getStore(Trace.class);
    Trace trace = traceStore.newTrace(terminal, staff);
    CustomerTrade trade = model.getTrade();
    Receiving receiving = model.getReceiving();

    trade.ctd_trace_id = trace.f_id;
    trade.ctd_sales_price = model.getRealTotal().toMoney();
    trade.ctd_received_amount = receiving.getReceivedTotal();
    trade.ctd_on_sales_receiving = receiving.getReceivedTotal();
    trade.setTradeState(TradeState.FIXED);
    trade.updateStateAndReceivable();
    trade.insert(null);

    DelayedTrxQueue transactions = new DelayedTrxQueue();
    for (int row = 0; row < model.getRowCount(); row++) {
      SaleModel.GoodsItem item = model.getGoodsItem(row);
      if (item == null) continue;
      CustomerTradeGoods goods = item.getTradeGoods();
      goods.insert(null);
      if (item.isSystemUse()) continue;
      transactions.add(new InventoryMove.SubFromDepot(session, trace.f_id, goods.ctg_goods_id, goods.ctg_quantity,
          terminal.trm_depot_id, InventoryMove.MoveType.DELIVERY));
    }
    trade.calcGrossProfit();

    receiving.write(trade);
    CashBalance.BalanceStore balanceStore = session.getStore(CashBalance.class);
    for (CustomerReceiving rec : receiving.getReceivingArray()) {
      balanceStore.addAmount(terminal.f_id, rec.crc_method_id, rec.crc_amount);
    }
    return transactions;
  }

  //////////////////////////////////////////////////////////////////////////////
  // 表示
  //////////////////////////////////////////////////////////////////////////////

  private void refresh() {
    registerGrid.setRowCount(model.getRowCount());
    registerGrid.redraw();
    Receiving receiving = model.getReceiving();
    totalLabel.setAmount(model.getRealTotal());
    taxLabel.setAmount(model.getTaxAmount());
    entrustedLabel.setAmount(receiving.getEntrustedTotal().toPrice());
    GsMoney change = receiving.getChangeDue();
    if (change.isPositive()) changeLabel.setAmount(change.toPrice());
    else changeLabel.clear();
    receivingLabel.setText(model.getSummary().getCountText() + "　" + receiving.describeReceivings());
  }

  private CustomerTradeGoods getTradeGoods(int row) {
    SaleModel.GoodsItem item = model.getGoodsItem(row);
    return item == null ? null : item.getTradeGoods();
  }

  private Column nameColumn = new Column("商品名・規格", null) {
    @Override
    protected String getCellText(int row) {
      CustomerTradeGoods ctg = getTradeGoods(row);
      return ctg != null ? ctg.getGoodsDisplayName() : "--------小計--------";
    }
  };

  private Column unitPriceColumn = new RightAlignedColumn("単価", "1234567890") {
    @Override
    protected String getCellText(int row) {
      CustomerTradeGoods ctg = getTradeGoods(row);
      return ctg != null ? ctg.ctg_real_price.toString() : "";
    }
  };

  private Column quantityColumn = new RightAlignedColumn("数量", "12345") {
    @Override
    protected String getCellText(int row) {
      CustomerTradeGoods ctg = getTradeGoods(row);
      return ctg != null ? ctg.ctg_quantity.toString() : "";
    }
  };

  private Column amountColumn = new RightAlignedColumn("金額", "1234567890") {
    @Override
    protected String getCellText(int row) {
      SaleModel.GoodsItem item = model.getGoodsItem(row);
      return item != null ? item.getRealTotal().toString() : "";
    }
  };

  //////////////////////////////////////////////////////////////////////////////
  // タブ
  //////////////////////////////////////////////////////////////////////////////

  @Override
  public void onEnterTab() {
    registerEdit.setFocus();
  }

  @Override
  public boolean onLeaveTab() {
    clearWarning();
    newSale();
    return true;
  }

  @Override
  public boolean canLeave(boolean active) {
    return true;
  }

  @Override
  public void setFont(Font font) {
    this.font = font;
  }

  @Override
  public void setFocus() {
    registerEdit.setFocus();
  }

  private void showWarning(String text) {
    warningLabel.setText(text);
    SwtUtils.beep2(registerGrid.getControl());
  }

  private void clearWarning() {
    warningLabel.setText("");
  }
}
