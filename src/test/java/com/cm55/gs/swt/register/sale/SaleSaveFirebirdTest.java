/*
 * Drives the register's sale tab against a fresh Firebird database by feeding a shared SalePanel
 * the same key events, function dispatches and receipts a cashier would. Each test then saves or
 * settles and checks the stored trades, receivings, stock, reward points and printed receipt
 * lines. The static fields hold the database, session, shell, panel and fixture records, all
 * created once in createSalePanel. newSale clears the shared panel before each test, but committed
 * rows such as stock and points carry over from earlier tests. Some tests build their own sale,
 * rewards, return or receivable panels on child shells, and use a second session or a second
 * Database to play another window or terminal. Dialogs opened by the code under test are answered
 * by helpers that post work to the SWT display before the blocking call, either once through
 * asyncExec or by polling with timerExec.
 */
package com.cm55.gs.swt.register.sale;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.bl.billing.ReceivableList;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.bl.billing.ReturnTradeProcessor;
import com.cm55.gs.bl.billing.ReturnTradeReceipt;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.db.GsdbConnector;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.price.TempPrice;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.tax.TaxType;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.rp.Barcode;
import com.cm55.gs.dev.rp.FontStyle;
import com.cm55.gs.dev.rp.ReceiptOutput;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.customer.slip.SlipPrinter;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.label.GoodsLabelPage;
import com.cm55.gs.swt.register.RegisterKeyPanel;
import com.cm55.gs.swt.register.RewardsRegisterTab;
import com.cm55.gs.swt.register.column.ReceivePanel;
import com.cm55.gs.swt.register.returns.ReturnRegister;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.Binder;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.KeyCode;
import com.cm55.util.EDate;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * レジの販売タブ（画面を作りキーを押して）：明細の編集と保存・単価変更履歴・レシート、保留と返品モード、掛売、特売。
 * 画面が要るのでXvfbの下で走らせる。
 */
public class SaleSaveFirebirdTest {

  /**
   * Created once in createSalePanel and dropped in dropDatabase, so every test in the class shares
   * one database.
   */
  static DatabaseCreatorTest.FreshDatabase fresh;
  static Session session;
  static Shell shell;
  /**
   * Shared sale panel; newSale resets it before each test, and tests that need different
   * construction arguments build their own panel instead.
   */
  static SalePanel panel;
  /**
   * Also registered through Terminal.setCurrent, and its depot is where the stock moves below are
   * made.
   */
  static Terminal terminal;
  static Staff staff;
  static Customer customer;
  /**
   * Goods with codes 101 to 105, the numbers the tests type into the register.
   */
  static Goods apple, juice, bread, cup, plate;

  @BeforeAll
  static void createSalePanel() throws Exception {
    // Records are written and committed before any control is built, so the panel reads a complete
    // fixture when it binds the session.
    fresh = new DatabaseCreatorTest.FreshDatabase("sale");
    session = fresh.database.getSession();
    Depot depot = depot(session, 0, "店舗");
    terminal = terminal(session, depot, "レジ1");
    // Code that asks for the current terminal, rather than taking one as a parameter, gets this
    // one.
    Terminal.setCurrent(terminal);
    Person person = person(session, "山田　花子");
    customer = person.getCustomer();
    staff = staff(session, person);
    // 税込 840, 1050, 105, 210, 315（税率5%）
    apple = goods(session, 101, 800);
    juice = goods(session, 102, 1000);
    bread = goods(session, 103, 100);
    cup = goods(session, 104, 200);
    plate = goods(session, 105, 300);
    ((PriceSlot.PriceSlotDao)session.getStore(PriceSlot.class)).setPrice(apple.f_id, PriceSlot.PriceKind.Display, new GsPrice(1000));
    // Puts 3 apples into the depot through a delayed transaction queue; execute must report
    // success. The line before gives apple a display price of 1000, separate from its sale price;
    // the label test later expects 1000 with 5% tax, shown as \1,050.
    com.cm55.gs.orm.DelayedTrxQueue storage = new com.cm55.gs.orm.DelayedTrxQueue();
    storage.add(new InventoryMove.AddToDepot(session, apple.f_id, new GsQuantity(3), null, depot.f_id, InventoryMove.MoveType.STORAGE));
    assertTrue(storage.execute(session));

    // 特売：パンは一つ80円、カップと皿は組で400円
    BargainData data = new BargainData();
    // The bargain is valid only on today's date span, so the special prices hold only on the day
    // the tests run.
    data.dateTimeSelection.dateSelectionArray.add(new DateSelection(new DateSpan(new EDate())));
    BargainData.RealGoods single = new BargainData.RealGoods(bread.f_id);
    // Bread drops from 105 tax included to 80, the total bargainPricesApply expects for one piece.
    single.discountValue = 80;
    data.addGoods(single);
    BargainData.MixGoods mix = new BargainData.MixGoods();
    mix.addMember(new BargainData.AssemblyMember(cup.f_id, 1));
    mix.addMember(new BargainData.AssemblyMember(plate.f_id, 1));
    // Cup and plate together cost 400 instead of 210 + 315 = 525, so the two lines plus a discount
    // line come to 400.
    mix.discountValue = 400;
    data.addGoods(mix);
    Bargain.BargainStore bargains = session.getStore(Bargain.class);
    Bargain bargain = bargains.newRecord();
    bargain.setData(data);
    // bargainPricesApply expects a points multiplier of 3 on bargain sales: 480 paid gives 48
    // points, and 3 × 48 = 144.
    bargain.bgn_rewards_sale = 3;
    bargain.write(null);
    // The bargain discount rows use system goods; code 2 is later looked up as the mix discount
    // row.
    Goods.ensureAllSystemGoods(session);
    CustomerReward.Setting rewards = CustomerReward.Setting.load(session);
    // perAmount is 10 in this fixture, and 480 paid is expected to earn 48 base points.
    rewards.perAmount = 10;
    CustomerReward.Setting.save(session, rewards);
    session.commit();

    // Colours are initialised on the default display before any control is created.
    ColorDefs.initColors(Display.getDefault());
    shell = new Shell(Display.getDefault());
    panel = new SalePanel(null, session);
    // createControl builds the widgets from the panel's item description; bindSession is called
    // afterwards, once the controls exist.
    new Binder().createControl(shell, panel, new ControllerItem(panel, panel.getPanelItem()));
    panel.bindSession(session, shell);
  }

  @AfterAll
  static void dropDatabase() {
    shell.dispose();
    session.close();
    fresh.drop();
  }

  @BeforeEach
  void newSale() {
    // Starts an empty sale before each test so that rows and payments from the previous test do
    // not leak in.
    panel.newSale();
  }

  /** 入力欄で数字を打ってキーを押す。textがnullなら数字なし */
  private static void key(KeyCode key, String text) {
    // A null text sends a bare function key; otherwise the digits typed in the input field travel
    // with the key, as when a cashier types and then presses.
    panel.registerEditEvent(text == null ? new RegisterEdit.RegisterEditEventFunction(key) : new RegisterEdit.RegisterEditEventNumber(key, text));
  }

  private static int total() {
    // The real total converted to whole yen, which the arithmetic assertions compare against.
    return panel.model.getRealTotal().getValue().intValue();
  }

  private static CustomerPayMethod cash() {
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    // Looks up the cash payment method by its system kind, not by a record id.
    return methods.findBySystem(CustomerPayMethod.PayMethodSystem.CASH);
  }

  /** 保存してコミットし、在庫の移動を行う */
  private static CustomerTrade save() {
    // The model is captured before saving so that the saved trade's id can be read from it
    // afterwards.
    SaleModel sale = panel.model;
    // save returns a delayed queue; execute applies it, and the commit is needed before the trade
    // is read back fresh from the store.
    assertTrue(panel.save(terminal, staff).execute(session));
    session.commit();
    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    return trades.findRecord(sale.getTrade().f_id);
  }

  /** レシートの左右に分けた行を「左|右」で */
  private static List<String> receipt(SaleModel sale) {
    List<String> lines = new ArrayList<>();
    // Only divided lines are recorded, as "left|right"; every other kind of output is dropped, so
    // the receipt assertions see only label and amount pairs.
    sale.print(new ReceiptOutput() {
      public void printImage(byte[] imageBytes, int align) {}
      public void printBarcode(Barcode barcode, String data) {}
      public void selectFont(FontStyle style) {}
      public void println(String string) {}
      public void printDividedLine(String left, String right) { lines.add(left + "|" + right); }
      public void printHorizontalLine() {}
      public void printEmptyLine() {}
      public void printCentered(String string) {}
      public void cutPaper() {}
      public void close() {}
    });
    return lines;
  }

  /**
   * 割引率・数量(掛け算と数量キー)・単価変更・小計値引で合計が変わり、保存すると単価変更履歴が残り、
   * レシートは預かりとお釣り、販売時設定で丸めた内消費税を印字する。商品ラベルの表示価格は税込
   */
  @Test
  void lineEditsSaveTempPriceAndPrintReceipt() {
    // Apple is 840 tax included; F9 with 10 takes 10% off the line, giving 756.
    key(KeyCode.ENTER, "101");
    key(KeyCode.F9, "10");
    assertEquals(756, total());
    // The multiply function with 3 sets the quantity for the next goods entered, adding 3 × 1050
    // for juice.
    panel.dispatchFunc(RegisterFunction.MULTIPLY, "3");
    key(KeyCode.ENTER, "102");
    assertEquals(756 + 3 * 1050, total());
    // F7 with 1000 changes juice's unit price to 1000; F11 then closes a subtotal, and F10 with
    // 100 takes 100 off it, so the total is 756 + 3000 - 100.
    key(KeyCode.F7, "1000");
    key(KeyCode.F11, null);
    key(KeyCode.F10, "100");
    assertEquals(756 + 3000 - 100, total());
    // The selected row is now the subtotal row, whose quantity is refused with a warning.
    key(KeyCode.F8, "2");
    assertEquals("変更できる行が選択されていません", panel.warningLabel.getText(), "小計行の数量は変えられない");
    // Moving up selects the juice row; the count-2 function changes its quantity from 3 to 2, so
    // the total becomes 756 + 2000 - 100 = 2656.
    key(KeyCode.ARROW_UP, null);
    panel.dispatchFunc(RegisterFunction.ITEM_COUNT_2, null);
    assertEquals(2656, total());
    panel.receive(cash(), new GsMoney(5000));

    CustomerTrade trade = save();
    // Only the unit price change is kept as a temporary price; the percentage discount on apple
    // does not create one.
    assertEquals(2656, trade.ctd_sales_price.intValue());
    assertEquals(1, trade.getGroups().length);
    TempPrice.TempPriceStore tempPrices = session.getStore(TempPrice.class);
    TempPrice[] changed = tempPrices.find(new EDate(), terminal);
    assertEquals(1, changed.length);
    assertEquals(juice.f_id, changed[0].tpr_goods_id);
    assertEquals(1000, changed[0].tpr_price);

    // The receipt is printed from a model rebuilt from the stored trade, so it reflects what was
    // saved.
    SaleModel sale = new SaleModel(trade);
    List<String> lines = receipt(sale);
    assertTrue(lines.contains("　小計値引|-100"), lines.toString());
    // 2656×5/105 = 126.48
    assertTrue(lines.containsAll(List.of("合計|\\2,656", "（内消費税）|126", "お預かり|\\5,000", "　現金|5,000", "お釣り|\\2,344")), lines.toString());
    // With the tax rounding set to CEIL, the same model reports 127, which is 126.48 rounded up;
    // the amount is recalculated from the saved setting.
    Preference.PreferenceStore prefs = session.getStore(Preference.class);
    GsCustTradeSetting setting = GsCustTradeSetting.load(session);
    setting.setTaxRound(TaxType.CEIL);
    prefs.savePreference(GsCustTradeSetting.class, setting);
    assertEquals(127, sale.getTaxAmount().getValue().intValue());
    // The third extra line of apple's label is its display price: 1000 plus 5% tax, shown as
    // \1,050.
    assertEquals("\\1,050", new GoodsLabelPage(session).loadInfo(apple.f_id).getExtraLines()[2]);
  }

  /** 保留して別の販売を返品モードで登録し、保留した販売に戻れる。返品モードの販売は現金で返金される */
  @Test
  void holdResumeAndReturnModeRefund() {
    key(KeyCode.ENTER, "101");
    SaleModel held = panel.model;
    // PAUSE holds the current sale and puts a new, empty model on the panel.
    key(KeyCode.PAUSE, null);
    assertNotSame(held, panel.model);
    // F12 switches the new sale to return mode, so apple counts as -840.
    key(KeyCode.F12, null);
    key(KeyCode.ENTER, "101");
    assertEquals(-840, total());
    // Cash desk 1 brings back the held sale, and cash desk 2 returns to the return-mode sale,
    // which is the one saved below.
    panel.dispatchFunc(RegisterFunction.SELECT_CASHDESK_1, null);
    assertSame(held, panel.model);
    assertEquals(840, total());
    panel.dispatchFunc(RegisterFunction.SELECT_CASHDESK_2, null);

    CashBalance.BalanceStore balances = session.getStore(CashBalance.class);
    // The cash balance is read before saving so that the 840 refund can be seen leaving the
    // drawer.
    GsMoney before = balances.getOrCreate(terminal.f_id, cash().f_id).rgb_balance;
    CustomerTrade trade = save();
    CustomerReceiving[] refund = trade.getReceivings();
    // No receipt was entered, yet the saved return carries a cash receiving of -840.
    assertEquals(-840, refund[0].crc_amount.intValue());
    assertEquals(before.intValue() - 840, balances.getOrCreate(terminal.f_id, cash().f_id).rgb_balance.intValue());
    assertTrue(receipt(new SaleModel(trade)).contains("返金額|\\840"));
  }

  /**
   * Collects label texts depth first, in child order, so the joined string follows the order of
   * the confirm panel's controls.
   */
  private static List<String> labels(org.eclipse.swt.widgets.Composite parent, List<String> texts) {
    for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
      if (c instanceof Label) texts.add(((Label)c).getText());
      if (c instanceof org.eclipse.swt.widgets.Composite) labels((org.eclipse.swt.widgets.Composite)c, texts);
    }
    return texts;
  }

  /** 掛売は顧客が要り、一部の入金では確認のお釣りはゼロ、保存すると売掛リストに出る */
  @Test
  void creditSaleLeavesReceivable() {
    key(KeyCode.ENTER, "102");
    // F4 starts a credit sale, which is refused while no customer is set.
    key(KeyCode.F4, null);
    assertEquals("掛売には顧客を指定してください", panel.warningLabel.getText());
    panel.receive(cash(), new GsMoney(1000));
    // The confirm panel is bound to its own child shell. With 1000 received against 1050, the
    // change label shows 0 rather than a negative amount.
    SaleConfirmPanel confirm = new SaleConfirmPanel(panel.model);
    Shell confirmShell = new Shell(shell);
    new Binder().bind(confirmShell, confirm, confirm.getPanelItem());
    assertTrue(String.join("|", labels(confirmShell, new ArrayList<>())).contains("合計金額：|1,050|現金：|1,000|お釣り：|0|"));
    panel.model.getTrade().setCustomer(customer);
    RecoveryMethod.RecoveryMethodStore recoveries = session.getStore(RecoveryMethod.class);
    // The second recovery method in sorted order is used for the credit sale; saving then leaves
    // 1050 - 1000 = 50 as receivable.
    panel.model.getTrade().ctd_recovery_method_id = recoveries.findAllSorted()[1].f_id;

    CustomerTrade trade = save();
    assertEquals(CustomerTrade.TradeState.FIXED, trade.getTradeState());
    assertEquals(50, trade.getReceivableMoney().intValue());
    // The receivable list is loaded from the database, so it shows the saved trade.
    ReceivableList receivables = new ReceivableList(session);
    receivables.load();
    assertEquals(1, receivables.size());
    assertEquals(trade.f_id, receivables.getSlot(0).trade.f_id);
  }

  /**
   * 同じ商品の2行を確定すると、在庫はその両方だけ減る。レジを開いている間に他の画面で入庫されても、
   * 出庫は今の在庫から引く（レジのセッションに前に読んだ在庫が残っていても）
   */
  @Test
  void settleTakesBothLinesFromCurrentStock() {
    // A second session adds 5 apples to the terminal's depot and commits, as another screen would
    // while the register is open.
    Session other = fresh.database.getSession();
    DelayedTrxQueue storage = new DelayedTrxQueue();
    storage.add(new InventoryMove.AddToDepot(other, apple.f_id, new GsQuantity(5), null, terminal.trm_depot_id, InventoryMove.MoveType.STORAGE));
    assertTrue(storage.execute(other));
    other.commit();
    other.close();
    // Committing the register session ends its own transaction, so the select that follows reads
    // the stock after the other session's storage.
    session.commit();
    String stock = "select giv_quantity from gs_goods_inventory where giv_goods_id=?";
    double before = ((Number) session.queryObject(stock, apple.f_id)).doubleValue();

    StaffManager.setCurrentStaff(staff);
    // A separate panel with a non-printing slip printer, on its own child shell, so that settling
    // does not try to print slips.
    SalePanel sale = new SalePanel(noSlips(), session);
    new Binder().createControl(new Shell(shell), sale, new ControllerItem(sale, sale.getPanelItem()));
    sale.bindSession(session, shell);
    // Entering 101 twice makes two apple lines of one each; settling must take both from the
    // current stock, giving before - 2.
    sale.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "101"));
    sale.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "101"));
    sale.receive(cash(), new GsMoney(5000));
    // settle both confirms and saves through the ENTER key, unlike the save helper used elsewhere.
    settle(sale);
    session.commit();
    assertEquals(before - 2, ((Number) session.queryObject(stock, apple.f_id)).doubleValue());
  }

  /**
   * 他で変わっていなければポイント払いでポイントが減る。他の画面で顧客のポイントを変えて保存した後、
   * レジ（前に読んだまま）のポイント払いは確定で断られて動き続け、ポイントを外して現金で払えば
   * 保存され、他の画面で変えたポイントが残る（付くポイントが無い現金払いも、顧客のポイントの記録を書き直す）
   */
  @Test
  void pointsChangedElsewhereAreRefusedAtSettle() {
    Person person = person(session, "佐藤　一郎");
    // The customer starts with 200 points. The 80 yen bread paid with points leaves 120.
    new RewardsModel(person.getCustomer()).addRewards(new GsMoney(200));
    // Goods 106 is priced so that its sale totals 5, as the receiving asserted below shows.
    goods(session, 106, 5);
    session.commit();
    StaffManager.setCurrentStaff(staff);
    SalePanel sale = new SalePanel(noSlips(), session);
    new Binder().createControl(new Shell(shell), sale, new ControllerItem(sale, sale.getPanelItem()));
    sale.bindSession(session, shell);
    sale.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "103"));
    sale.model.getTrade().setCustomer(person.getCustomer());
    sale.dispatchFunc(RegisterFunction.USE_POINTS, null);
    settle(sale);
    assertEquals(120, new RewardsModel(person.getCustomer()).getValidTotal().intValue());

    sale.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "106"));
    sale.model.getTrade().setCustomer(person.getCustomer());
    sale.dispatchFunc(RegisterFunction.USE_POINTS, null);
    // The points change in another session after the register has read them, so settling this
    // points payment is refused with the warning below.
    redeemElsewhere(person.getCustomer(), 10);
    settle(sale);
    assertEquals("ポイントの使用ができません", sale.warningLabel.getText());
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    // Receiving zero through the points method removes the points payment. Cash 10 then covers the
    // 5 total, and the first receiving records 5, not the 10 handed over.
    sale.receive(methods.findBySystem(CustomerPayMethod.PayMethodSystem.POINTS), GsMoney.ZERO);
    sale.receive(cash(), new GsMoney(10));
    settle(sale);
    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    assertEquals(5, trades.findRecord(sale.lastSale.getTrade().f_id).getReceivings()[0].crc_amount.intValue());
    String points = "select sum(crd_amount) from gs_cust_rewards where crd_customer_id=?";
    // 120 minus the 10 redeemed elsewhere gives 110. The cash sale neither uses nor adds points,
    // yet it does not undo the other window's change.
    assertEquals(110, session.queryInt(points, person.getCustomer().f_id));

    // 顧客を選んだ後に他の画面でポイントが変わると、現金だけの販売も確定で一度断られ、次の確定で保存される
    sale.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "106"));
    // The customer is set before the change elsewhere, so even this cash-only sale is refused
    // once.
    sale.model.getTrade().setCustomer(person.getCustomer());
    redeemElsewhere(person.getCustomer(), 10);
    sale.receive(cash(), new GsMoney(10));
    // After the refusal the same model stays open on the panel; the second settle saves it, and it
    // becomes lastSale. The points end at 110 - 10 = 100.
    SaleModel open = sale.model;
    settle(sale);
    assertEquals("他端末でポイントによる支払いか、ポイント削除を実行中です", sale.warningLabel.getText());
    assertSame(open, sale.model);
    settle(sale);
    assertSame(open, sale.lastSale);
    assertEquals(100, session.queryInt(points, person.getCustomer().f_id));
  }

  /** 伝票を印刷しないスリッププリンタ */
  private static SlipPrinter noSlips() {
    // Every method of the proxy returns null, so nothing is printed.
    return (SlipPrinter) Proxy.newProxyInstance(SlipPrinter.class.getClassLoader(), new Class<?>[] {SlipPrinter.class}, (p, m, a) -> null);
  }

  /** 他の画面（別のセッション）で顧客のポイントを減らして保存する */
  private static void redeemElsewhere(Customer customer, int amount) {
    // The separate session commits and closes, so the change is visible to other sessions that
    // start a new transaction.
    Session other = fresh.database.getSession();
    new RewardsModel(((Customer.CustomerStore) other.getStore(Customer.class)).findRecord(customer.f_id)).redeem(new GsMoney(amount));
    other.commit();
    other.close();
  }

  /** 実行キーで確定し、販売完了の確認に「はい」と答える */
  private static void settle(SalePanel sale) {
    // The answer is posted before the ENTER event because the confirm blocks inside
    // registerEditEvent; the posted runnable runs while that dialog dispatches events.
    answerYes("販売完了");
    sale.registerEditEvent(new RegisterEdit.RegisterEditEventFunction(KeyCode.ENTER));
  }

  /** 次に開く、その題の確認に「はい」と答える */
  private static void answerYes(String title) {
    // Runs a single pass: it presses Yes on every visible shell with the given title. If no such
    // shell is open yet, nothing happens.
    Display.getDefault().asyncExec(() -> {
      for (Shell confirm : Display.getDefault().getShells())
        if (confirm.isVisible() && confirm.getText().equals(title))
          for (org.eclipse.swt.widgets.Control c : buttons(confirm, new ArrayList<>()))
            if (!c.isDisposed() && ((org.eclipse.swt.widgets.Button) c).getText().equals("はい(&Y)")) c.notifyListeners(SWT.Selection, new Event());
    });
  }

  /** 画面のボタンはキーと同じに入力欄の金額を使う（商品が無いのでここで止まる） */
  @Test
  void funcButtonTakesTypedAmount() {
    // The amount typed into the field is picked up by the on-screen button just as a key would
    // pick it up. With no goods in the sale the action stops with a warning and clears the field.
    panel.registerEdit.setText("2000");
    for (org.eclipse.swt.widgets.Control c : buttons(shell, new ArrayList<>()))
      if (((org.eclipse.swt.widgets.Button)c).getText().equals("F2:種入")) c.notifyListeners(SWT.Selection, new Event());
    assertEquals("商品が登録されていません", panel.warningLabel.getText());
    assertEquals("", panel.registerEdit.getText());
  }

  /**
   * Collects buttons depth first. Every entry is a Button, so callers can cast without checking.
   */
  private static List<org.eclipse.swt.widgets.Control> buttons(org.eclipse.swt.widgets.Composite parent, List<org.eclipse.swt.widgets.Control> list) {
    for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
      if (c instanceof org.eclipse.swt.widgets.Button) list.add(c);
      if (c instanceof org.eclipse.swt.widgets.Composite) buttons((org.eclipse.swt.widgets.Composite)c, list);
    }
    return list;
  }

  /**
   * 特売：単品は特価になり、組み合わせは揃うと値引の行が加わる。ポイントは特売の倍率で付く。保存して読み込んだ小計の行は売った順。値引の行のシステム商品（コード1と2）は
   * コードで入らず、無いコードと同じく断られる
   */
  @Test
  void bargainPricesApply() {
    // Code 1 belongs to a system goods and is refused like a code that does not exist; the row
    // count check after code 2 shows nothing was added.
    key(KeyCode.ENTER, "1");
    assertEquals("商品がありません：1", panel.warningLabel.getText());
    key(KeyCode.ENTER, "103");
    // Bread alone costs its bargain price of 80.
    assertEquals(80, total());
    key(KeyCode.ENTER, "104");
    // The plate completes the cup and plate set: three goods rows plus a discount row make 4 rows,
    // and the total is 80 + 400.
    key(KeyCode.ENTER, "105");
    assertEquals(4, panel.model.getRowCount());
    assertEquals(80 + 400, total());
    key(KeyCode.ENTER, "2");
    assertEquals("商品がありません：2", panel.warningLabel.getText());
    assertEquals(4, panel.model.getRowCount());
    // The summary counts 3 lines against 4 rows, so the discount row is not counted.
    assertEquals(3, panel.model.getSummary().lineCount);
    // F11 closes the subtotal before the customer is set and the 480 is received.
    key(KeyCode.F11, null);
    panel.model.getTrade().setCustomer(customer);
    panel.receive(cash(), new GsMoney(480));
    CustomerTrade trade = save();
    // 480 at 10 per point gives 48, times the bargain's 3 gives 144.
    assertEquals(3 * 48, trade.getReceivings()[0].crc_point_amount.intValue());
    // 取引履歴は小計の中の行も売った順に示す
    SaleModel loaded = new SaleModel(trade);
    List<Long> goodsIds = new ArrayList<>();
    for (int row = 0; row < 4; row++) goodsIds.add(loaded.getGoodsItem(row).getGoodsId());
    Long mixDiscount = ((Goods.GoodsStore) session.getStore(Goods.class)).findByCode(2).f_id;
    assertEquals(List.of(bread.f_id, cup.f_id, plate.f_id, mixDiscount), goodsIds);
  }

  /**
   * ポイントタブのポイント削除と、他の窓（顧客編集のﾎﾟｲﾝﾄ削除、別のセッション）：ポイントが足りずに断られた削除は何も確保せず、
   * 他の窓の削除は通る。他の窓が保存する前の削除は待たずに断られ、保存した後の削除は通って、他の窓が減らした残りから引く
   */
  @Test
  void pointDeletionBesideAnotherWindow() throws Exception {
    Customer yamada = person(session, "山田　一郎").getCustomer();
    // 120 points to delete from. The new operation kind is written and committed before the
    // rewards tab opens.
    new RewardsModel(yamada).addRewards(new GsMoney(120));
    RewardsOpeKind.RewardsOpeKindStore kinds = session.getStore(RewardsOpeKind.class);
    RewardsOpeKind kind = kinds.newRecord();
    kind.crk_name = "手動調整";
    kind.write(null);
    session.commit();
    StaffManager.setCurrentStaff(staff);
    RewardsRegisterTab tab = new RewardsRegisterTab(noSlips(), session);
    new Binder().createControl(new Shell(shell), tab, new ControllerItem(tab, tab.getPanelItem()));
    tab.bindSession(session, shell);
    // The input helper must be started before the event, because each dialog blocks inside
    // registerEditEvent until it gets its input.
    typeIntoDialogs("1");
    tab.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.F1, "" + yamada.cst_code));
    // Asking to delete 500 from 120 points is refused, and the tab shows the warning asserted
    // next.
    typeIntoDialogs("1", "500");
    tab.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "2"));
    assertEquals("他端末でポイントによる支払いか、ポイント削除を実行中です", tab.warningLabel.getText());

    // 他の窓は別の端末として開く（同じプロセスのセッションどうしは確保の記録を共にし、その解放がアサーションに掛かる）
    Database terminal2 = new Database(GsdbConnector.openConnection("localhost", fresh.path, DatabaseCreatorTest.user(), DatabaseCreatorTest.password()));
    Session other = terminal2.getSession();
    RewardsModel edit = new RewardsModel((Customer) other.getRecord(yamada.f_id));
    // canRedeem succeeding shows that the refused deletion left no reservation.
    assertTrue(edit.canRedeem(new GsMoney(10)), "断られたレジは確保していない");
    // The inner transaction commits the redeem while the other session's outer transaction stays
    // open until it commits later.
    Transaction savept = other.beginTransaction();
    edit.redeem(new GsMoney(10));
    savept.commit();
    // 待ち続けるなら、しばらくして他の窓を取り消し先へ進める
    java.util.Timer watchdog = new java.util.Timer(true);
    watchdog.schedule(new java.util.TimerTask() { public void run() { other.rollback(); } }, 20000);
    typeIntoDialogs("1", "20");
    tab.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "2"));
    watchdog.cancel();
    // The deletion is refused without waiting while the other window has not saved.
    assertEquals("他端末でポイントによる支払いか、ポイント削除を実行中です", tab.warningLabel.getText());
    // Once the other window has committed, deleting 20 succeeds and leaves no warning: 120 - 10 -
    // 20 = 90.
    other.commit();
    other.close();
    terminal2.refresh();
    typeIntoDialogs("1", "20");
    tab.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "2"));
    assertEquals("", tab.warningLabel.getText());
    assertEquals(90, session.queryInt("select sum(crd_amount) from gs_cust_rewards where crd_customer_id=?", yamada.f_id));
  }

  /** 次々に開くダイアログの入力欄に、一つずつ打ってEnterを押す */
  private static void typeIntoDialogs(String... inputs) {
    // Passing a null title means the polling stops once every input has been typed.
    typeIntoDialogsThenYes(null, inputs);
  }

  /** 同じく打ち、その後に題がyesTitleの確認が開けば「はい」と答える（yesTitleがnullなら打ち終えて止む） */
  private static void typeIntoDialogsThenYes(String yesTitle, String... inputs) {
    // Shells already open are remembered so that only dialogs opened later are filled. Each dialog
    // is answered once, in the order the dialogs are found.
    List<Shell> open = List.of(Display.getDefault().getShells()), answered = new ArrayList<>();
    // The one-element array lets the lambda schedule itself again.
    Runnable[] poll = new Runnable[1];
    poll[0] = () -> {
      for (Shell dialog : Display.getDefault().getShells()) {
        // Returning here, before the reschedule at the end, is what ends the polling.
        if (answered.size() == inputs.length && yesTitle == null) return;
        if (!dialog.isVisible() || open.contains(dialog) || answered.contains(dialog)) continue;
        // equals(null) is false, so with no title this branch never runs.
        if (dialog.getText().equals(yesTitle)) {
          for (org.eclipse.swt.widgets.Control c : buttons(dialog, new ArrayList<>()))
            if (((org.eclipse.swt.widgets.Button) c).getText().equals("はい(&Y)")) {
              c.notifyListeners(SWT.Selection, new Event());
              // Pressing Yes ends the polling without rescheduling. If that title never appears,
              // the polling keeps running.
              return;
            }
        }
        // Once every input has been typed, only the Yes dialog is still looked for.
        if (answered.size() == inputs.length) continue;
        List<org.eclipse.swt.widgets.Text> fields = texts(dialog, new ArrayList<>());
        // A dialog without a text field is not marked answered, so a later poll can fill it once
        // its field exists.
        if (fields.isEmpty()) continue;
        org.eclipse.swt.widgets.Text text = fields.get(0);
        // The first text field receives the next input, and a KeyDown with the Enter key code then
        // submits it as a typed Enter would.
        text.setText(inputs[answered.size()]);
        answered.add(dialog);
        Event enter = new Event();
        enter.keyCode = KeyCode.ENTER.keyCode;
        text.notifyListeners(SWT.KeyDown, enter);
      }
      // Polls again every 50 ms until one of the return paths above is taken.
      Display.getDefault().timerExec(50, poll[0]);
    };
    Display.getDefault().timerExec(50, poll[0]);
  }

  /**
   * Collects text fields depth first, so the first entry is the dialog's first field in child
   * order.
   */
  private static List<org.eclipse.swt.widgets.Text> texts(org.eclipse.swt.widgets.Composite parent, List<org.eclipse.swt.widgets.Text> list) {
    for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
      if (c instanceof org.eclipse.swt.widgets.Text) list.add((org.eclipse.swt.widgets.Text) c);
      if (c instanceof org.eclipse.swt.widgets.Composite) texts((org.eclipse.swt.widgets.Composite) c, list);
    }
    return list;
  }

  /** キー割当てでキーに割り当てた機能（掛け算）は、次に開いた販売タブで使える */
  @Test
  void reassignedKeyIsUsed() {
    RegisterKeyPanel.RegisterKeyDialog dialog = new RegisterKeyPanel.RegisterKeyDialog(shell) {
      {
        // skipBounds is set in the initializer of an anonymous subclass, because the dialog is
        // created here rather than by the tests' own code.
        skipBounds = true;
      }
    };
    // Posted before show, which blocks. It clicks the key grid cell in F13's row and column 1,
    // then picks the multiply function's description in the popup list and confirms it with a
    // default selection.
    Display.getDefault().asyncExec(() -> {
      dialog.keyPanel.keyGridClicked(new GridEvents.GridCellClickEvent(KeyCode.F13.ordinal(), 1) {});
      for (Shell popup : dialog.getShell().getShells()) {
        if (!popup.isVisible()) continue;
        org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) popup.getChildren()[0];
        list.setSelection(list.indexOf(RegisterFunction.MULTIPLY.desc));
        list.notifyListeners(SWT.DefaultSelection, new Event());
      }
      // 選んだ機能はポップアップが閉じてから割り当てられる
      Display.getDefault().asyncExec(() -> dialog.ok(null));
    });
    // show returns once ok has closed the dialog.
    dialog.show(session);

    // A sale panel created after the reassignment is expected to use the new key.
    SalePanel sale = new SalePanel(null, session);
    new Binder().createControl(new Shell(shell), sale, new ControllerItem(sale, sale.getPanelItem()));
    sale.bindSession(session, shell);
    // F13 with 2 now acts as multiply, so apple entered next totals 2 × 840.
    sale.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.F13, "2"));
    sale.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "101"));
    assertEquals(2 * 840, sale.model.getRealTotal().getValue().intValue());
  }

  /**
   * 返品タブ：取引番号で販売を呼び出し返品数を入れると返金額が出る。理由と返金の割り振りを決めて返品すると、
   * 返品取引と返金は符号を反転して残り、返品レシートに理由と返金額が出る。販売の原価は標準仕入、粗利率は百分率。
   * レジ集計の原価は返品した商品の原価だけ減る
   */
  @Test
  void returnTabRefundsWithReason() {
    ((PriceSlot.PriceSlotDao)session.getStore(PriceSlot.class)).setPrice(juice.f_id, PriceSlot.PriceKind.StdPurchase, new GsPrice(600));
    key(KeyCode.ENTER, "102");
    panel.receive(cash(), new GsMoney(2000));
    CustomerTrade sale = save();
    // The cost comes from the standard purchase price of 600 set just before, so the profit is
    // 1000 - 600 = 400 before tax. The rate 400 / 1000 is kept as 40, a percentage.
    assertEquals(600, sale.getTradeGoods()[0].ctg_cost_price.intValue());
    assertEquals(400, sale.getTradeGoods()[0].ctg_gross_profit.intValue());
    assertEquals(400, sale.ctd_gross_profit.intValue());
    assertEquals(40, Math.round(sale.ctd_gross_profit_rate));
    ReturnRegister returns = new ReturnRegister(null, session);
    new Binder().createControl(new Shell(shell), returns, new ControllerItem(returns, returns.getPanelItem()));
    returns.bindSession(session, shell);
    // The return tab finds the sale by the serial number typed at the register. F8 with 1 returns
    // one juice and shows 1,050 to refund.
    returns.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "" + sale.ctd_serial));
    returns.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.F8, "1"));
    assertEquals("1,050", ((Label) returns.subRefundingLabel.getControl()).getText());

    CustomerReturnReason.CustomerReturnReasonStore reasons = session.getStore(CustomerReturnReason.class);
    CustomerReturnReason reason = reasons.newRecord();
    reason.crr_reason = "不良品";
    reason.write(null);
    // The processor is driven directly, apart from the tab, to set the reason and the refund
    // allocation and to create the return trade.
    ReturnTradeProcessor processor = new ReturnTradeProcessor(session, sale.f_id);
    processor.setReturnQuantity(processor.getGoodsLines().getGoodsLine(0), GsQuantity.ONE);
    assertEquals(1050, processor.getAdjustedAmount().intValue());
    processor.setReturnReason(reason);
    processor.setRefundingMethods(processor.calcRefundingMethods());
    assertEquals(1050, processor.getTotalRefund().intValue());
    // The register report is taken before and after the return, so only the change made by the
    // return is compared.
    RegisterReport before = new RegisterReport(null, session, new EDate(), terminal);
    assertTrue(processor.createTrade(terminal, staff).execute(session));
    session.commit();
    // レジ集計：返品で返品金額と粗利とともに、返した商品の原価が減る
    RegisterReport after = new RegisterReport(null, session, new EDate(), terminal);
    assertEquals(-1050, after.returnTotal - before.returnTotal);
    // The cost drops by the 600 of the returned juice, and the gross profit by its 400.
    assertEquals(-600, after.costTotal - before.costTotal, 0.001);
    assertEquals(-400, after.grossProfit - before.grossProfit, 0.001);
    CustomerTrade returned = processor.getReturnTrade();
    assertEquals(-1050, returned.ctd_sales_price.intValue());
    assertEquals(-1050, returned.getReceivings()[0].crc_amount.intValue());
    // The return trade mirrors the sale with the signs reversed, including the -40 rate.
    assertEquals(-40, Math.round(returned.ctd_gross_profit_rate));
    List<String> lines = new ArrayList<>();
    // println is recorded here as well, because the reason line is printed with it.
    new ReturnTradeReceipt(returned).print(new ReceiptOutput() {
      public void printImage(byte[] imageBytes, int align) {}
      public void printBarcode(Barcode barcode, String data) {}
      public void selectFont(FontStyle style) {}
      public void println(String string) { lines.add(string); }
      public void printDividedLine(String left, String right) { lines.add(left + "|" + right); }
      public void printHorizontalLine() {}
      public void printEmptyLine() {}
      public void printCentered(String string) {}
      public void cutPaper() {}
      public void close() {}
    });
    assertTrue(lines.containsAll(List.of("返品理由：不良品", "返金額|\\1,050")), lines.toString());
  }
  /**
   * 現金と商品券で受け取った販売の一部を返品タブで返品すると、どちらの入金額も返金に足りないので、返金は選んだ
   * 支払方法から順にその入金額まで割り振られ、返品取引に返金全額の入金が残り、販売の入金額は返金の分だけ減る
   */
  @Test
  void partReturnOfSplitPaymentRefundsThroughChosenMethods() {
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    CustomerPayMethod voucher = methods.newRecord();
    voucher.cpm_name = "商品券";
    voucher.cpm_yomi = "しょうひんけん";
    // The voucher is a payment method available at the counter.
    voucher.cpm_avail_on_counter = true;
    voucher.write(null);
    CustomerReturnReason reason = ((CustomerReturnReason.CustomerReturnReasonStore) session.getStore(CustomerReturnReason.class)).newRecord();
    reason.crr_reason = "サイズ違い";
    reason.write(null);
    key(KeyCode.ENTER, "102");
    // Juice 1050 and plate 315 make 1365, paid as 865 cash plus a 500 voucher.
    key(KeyCode.ENTER, "105");
    panel.receive(cash(), new GsMoney(865));
    panel.receive(voucher, new GsMoney(500));
    CustomerTrade sale = save();

    ReturnRegister returns = new ReturnRegister(noSlips(), session);
    new Binder().createControl(new Shell(shell), returns, new ControllerItem(returns, returns.getPanelItem()));
    returns.bindSession(session, shell);
    returns.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.ENTER, "" + sale.ctd_serial));
    returns.registerEditEvent(new RegisterEdit.RegisterEditEventNumber(KeyCode.F8, "1"));
    StaffManager.setCurrentStaff(staff);
    // 返品理由と二度の返金方法に「1」、最後に返品確認に「はい」
    typeIntoDialogsThenYes("返品確認", "1", "1", "1");
    returns.registerEditEvent(new RegisterEdit.RegisterEditEventFunction(KeyCode.ENTER));

    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    CustomerTrade[] returned = trades.findRecord(sale.f_id).getReturningTrades();
    assertEquals(1, returned.length);
    int refunded = 0;
    // Adds up every refund receiving of the return trade; together they must come to -1050.
    for (CustomerReceiving refund : returned[0].getReceivings()) refunded += refund.crc_amount.intValue();
    assertEquals(-1050, refunded);
    // The sale's received amount drops by the refund: 1365 - 1050 = 315.
    assertEquals(315, trades.findRecord(sale.f_id).ctd_received_amount.intValue());
  }

  /**
   * 掛売の残りを売掛入金タブで現金で受け取った販売を返品すると、現金の二つの入金がともに返金の限度に入り、
   * 全額を入金どおり現金とカードに返金する（返品の確認に出る返金額）
   */
  @Test
  void returnOfCreditSaleRefundsBothCashReceipts() {
    Customer buyer = person(session, "鈴木　次郎").getCustomer();
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    CustomerPayMethod card = methods.newRecord();
    card.cpm_name = "カード";
    card.cpm_yomi = "かーど";
    card.cpm_avail_on_counter = true;
    card.write(null);
    // Juice at 1050 on credit, with 500 cash and 250 card received, leaves 1050 - 750 = 300
    // receivable.
    key(KeyCode.ENTER, "102");
    panel.model.getTrade().setCustomer(buyer);
    RecoveryMethod.RecoveryMethodStore recoveries = session.getStore(RecoveryMethod.class);
    panel.model.getTrade().ctd_recovery_method_id = recoveries.findAllSorted()[1].f_id;
    panel.receive(cash(), new GsMoney(500));
    panel.receive(card, new GsMoney(250));
    CustomerTrade sale = save();
    assertEquals(300, sale.getReceivableMoney().intValue());

    // 売掛入金タブ：顧客を選び、現金300円を預かって売掛を消し込み、確認に「はい」
    StaffManager.setCurrentStaff(staff);
    // A local subclass of ReceivePanel so the test can set its customer, payment method and amount
    // and call its steps directly.
    class Collect extends ReceivePanel {
      Collect() {
        super(noSlips(), SaleSaveFirebirdTest.session);
      }
      void collect(Customer from, CustomerPayMethod method, int amount) {
        customer = from;
        loadCustomer();
        payMethod = method;
        methodAmount = new GsMoney(amount);
        // Marks the first sale in the customer's list for reconciliation. The confirm answer is
        // posted before fixReceiving, which blocks on the dialog.
        saleList.getHandler(0).toggleReconcile();
        answerYes("売掛入金確認");
        fixReceiving();
      }
    }
    Collect collect = new Collect();
    new Binder().createControl(new Shell(shell), collect, new ControllerItem(collect, collect.getPanelItem()));
    collect.bindSession(session, shell);
    collect.collect(buyer, cash(), 300);
    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    assertEquals(0, trades.findRecord(sale.f_id).getReceivableMoney().intValue());

    ReturnTradeProcessor processor = new ReturnTradeProcessor(session, sale.f_id);
    processor.setReturnQuantity(processor.getGoodsLines().getGoodsLine(0), GsQuantity.ONE);
    assertEquals(1050, processor.getAdjustedAmount().intValue());
    ReturnTradeProcessor.RefundingMethods refunds = processor.calcRefundingMethods();
    // Cash can refund up to 800: 500 paid at the sale plus 300 collected later. Both cash
    // receivings count toward the limit.
    assertEquals(800, refunds.findSlot(cash().f_id).maxAvail.intValue());
    processor.setRefundingMethods(refunds);
    assertEquals(1050, processor.getTotalRefund().intValue());
  }
}
