/*
 * Exercises the sales, estimate-list, customer-order allocation, order-goods and bargain editor
 * panels against one freshly created database, driving them through real SWT widgets. @BeforeAll
 * builds a shared fixture: a current terminal, a customer, a trace and two goods. @AfterAll
 * disposes the shell, closes the session and drops the database. All tests share one session and
 * commit as they go, so records from earlier tests stay visible to later ones. For that reason,
 * counts are compared with snapshots taken inside each test. Helpers mount each panel in a child
 * shell, fake clicks and keystrokes with SWT events, and answer modal message boxes from a display
 * timer.
 */
package com.cm55.gs.swt.sales;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.alone.AloneStartProbe;
import com.cm55.gs.biz.supplier.UnderOrderPointList;
import com.cm55.gs.biz.supplier.UnderOrderPointPlan;
import com.cm55.gs.bl.billing.AssumedOrderBuilder;
import com.cm55.gs.bl.billing.BargainApplier;
import com.cm55.gs.bl.billing.ReceivableList;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.bl.delivery.DeliveryCompletedModel;
import com.cm55.gs.bl.sales.SalesSummary;
import com.cm55.gs.bl.supplier.adjust.SupplierArrival;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.counting.SumMaker;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryBuilder;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.bargain.BargainEditPanel;
import com.cm55.gs.swt.customer.order.allocation.CustSuppOrderPanel;
import com.cm55.gs.swt.estimate.list.EstimateListWindow;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.gs.swt.supplier.order.OrderGoodsPanel;
import com.cm55.ui.Binder;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 見積・販売の入力（見積から掛売・配送の販売へ）と、特売編集で作った特売の価格。画面が要るのでXvfbの下で走らせる。
 */
public class SalesEditFirebirdTest {

  /**
   * Created once per class under the name "salesedit" and dropped in dropDatabase, so nothing
   * persists between runs.
   */
  static DatabaseCreatorTest.FreshDatabase fresh;
  /**
   * The one session every panel is bound to. Tests commit on it and never roll back, so data piles
   * up across tests.
   */
  static Session session;
  /**
   * Parent for the child Shell that each helper creates. Disposing it at the end takes the child
   * shells with it.
   */
  static Shell shell;
  /**
   * Trace for the fixture terminal and staff member. It is passed as the creator to saves, orders,
   * arrivals and deliveries.
   */
  static Trace trace;
  static Customer customer;
  static Goods apple, juice;

  @BeforeAll
  static void createData() throws Exception {
    // The database name keeps this class's database apart from other fresh databases.
    fresh = new DatabaseCreatorTest.FreshDatabase("salesedit");
    session = fresh.database.getSession();
    // Terminal on depot 0. It is made current because later code reads Terminal.getCurrent() for
    // sale models, traces and the stock depot.
    Terminal terminal = terminal(session, depot(session, 0, null), null);
    Terminal.setCurrent(terminal);
    Person person = person(session, "佐藤　一郎");
    customer = person.getCustomer();
    Trace.TraceStore traces = session.getStore(Trace.class);
    // The staff member comes from the same person as the customer, so the fixture needs only one
    // person.
    trace = traces.newTrace(terminal, staff(session, person));
    // 税込 840, 525（税率5%）
    apple = goods(session, 101, 800);
    // Codes 101 and 102 are the codes the bargain tests later type into the editor (102 is juice).
    juice = goods(session, 102, 500);
    session.commit();
    // Colors are set up on the default display before any panel below is built.
    ColorDefs.initColors(Display.getDefault());
    shell = new Shell(Display.getDefault());
  }

  @AfterAll
  static void dropDatabase() {
    // Shell first, then session, then database, so no widget is left bound to a closed session.
    shell.dispose();
    session.close();
    fresh.drop();
  }

  /**
   * Creates a SalesEditWindow under a new child shell, binds it to the shared session and loads
   * the trade. Tests pass null to start a new sale, or a stored trade to reopen it.
   */
  static SalesEditWindow salesWindow(CustomerTrade trade) {
    SalesEditWindow panel = new SalesEditWindow();
    new Binder().createControl(new Shell(shell), panel, new ControllerItem(panel, panel.getPanelItem()));
    panel.bindSession(session, shell);
    panel.setTrade(trade);
    return panel;
  }

  /**
   * 見積は在庫も入金も動かさずに保存され、承認済にしても見積リストに出て、開き直すと同じ並びで出る。販売区分・回収方法・配送を指定して一部入金で販売にすると、
   * 残りが売掛として売掛リストに出て、商品は配送として在庫を引き当て、配送を作れる
   */
  @Test
  void estimateBecomesCreditSaleWithDelivery() {
    // 他のケースの販売と見積はこの前に残っていることがある
    int moves = session.queryInt("select count(*) from gs_inventory_move");
    // Snapshot of trades currently in the estimating or approval states, which the estimate list
    // counts. Later the label must read this plus one, then this again.
    int estimates = session.queryInt("select count(*) from gs_cust_trade where ctd_trade_state in (?, ?)", TradeState.ESTIMATING.ordinal(), TradeState.APPROVAL.ordinal());
    SalesEditWindow panel = salesWindow(null);
    panel.customerPanel.setCustomer(customer);
    panel.addGoods(apple, GsQuantity.ONE);
    panel.addGoods(juice, new GsQuantity(2));
    assertTrue(panel.save(trace, TradeState.ESTIMATING).execute(session));
    session.commit();
    // An estimate leaves the inventory-move count exactly where it was.
    assertEquals(moves, session.queryInt("select count(*) from gs_inventory_move"), "見積は在庫を動かさない");
    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    // Re-read from the store by id, so the asserts check what was written rather than the panel's
    // in-memory copy.
    CustomerTrade estimate = trades.findRecord(panel.model.getTrade().f_id);
    assertEquals(TradeState.ESTIMATING, estimate.getTradeState());
    assertFalse(estimate.ctd_valid);
    assertEquals(0, estimate.getReceivings().length);

    // 承認済として保存し直した見積も見積リストに出て、開き直せる
    salesWindow(estimate).save(trace, TradeState.APPROVAL);
    session.commit();
    EstimateListWindow.EstimateListPanel list = new EstimateListWindow.EstimateListPanel();
    new Binder().createControl(new Shell(shell), list, new ControllerItem(list, list.getPanelItem()));
    list.bindSession(session, shell);
    // The label counts both states, so an approved estimate still adds one to the snapshot.
    assertEquals((estimates + 1) + " 件の見積", list.countLabel.getText());
    estimate = trades.findRecord(estimate.f_id);
    assertEquals(TradeState.APPROVAL, estimate.getTradeState());

    panel = salesWindow(estimate);
    assertEquals(apple.f_id, panel.model.getGoodsItem(0).getGoodsId());
    // Tax-included total: apple 840 plus juice 2 × 525 = 1050, which gives 1890.
    assertEquals(840 + 1050, panel.model.getTrade().ctd_sales_price.intValue());
    SalesCategory.SalesCategoryStore categories = session.getStore(SalesCategory.class);
    panel.categorySelector.select(categories.getAllRecords(null)[0]);
    RecoveryMethod.RecoveryMethodStore recoveries = session.getStore(RecoveryMethod.class);
    panel.methodSelector.select(recoveries.findAllSorted()[1]);
    // Delivery date is today, with the text "午後" as the time note.
    panel.model.getTrade().setDeliveryInfo(panel.model.getTrade().new DeliveryInfo(new EDate(), null, "午後"));
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    // A partial cash payment of 1000 against 1890, so 890 must stay receivable.
    panel.model.getReceiving().setReceiving(methods.findBySystem(CustomerPayMethod.PayMethodSystem.CASH), new GsMoney(1000));
    assertTrue(panel.save(trace, TradeState.FIXED).execute(session));
    session.commit();
    // Two new moves, one per goods line (apple and juice), now that the trade is a fixed sale.
    assertEquals(moves + 2, session.queryInt("select count(*) from gs_inventory_move"));
    panel.deliver();

    CustomerTrade sale = trades.findRecord(estimate.f_id);
    assertEquals(TradeState.FIXED, sale.getTradeState());
    assertEquals(categories.getAllRecords(null)[0].f_id, sale.ctd_category_id);
    assertEquals(1000, sale.ctd_received_amount.intValue());
    assertEquals(1890 - 1000, sale.getReceivableMoney().intValue());
    ReceivableList receivables = new ReceivableList(session);
    receivables.load();
    // Slot 0 of the loaded receivable list is expected to be this sale.
    assertEquals(sale.f_id, receivables.getSlot(0).trade.f_id);
    for (CustomerTradeGoods goods : sale.getTradeGoods()) assertEquals(CustomerTradeGoods.ProcurementMethod.TO_DELIVER, goods.getMethod());
    CustomerGoodsState.CustomerGoodsStateTable states = session.getStore(CustomerGoodsState.class);
    // Only this sale's id appears among trades whose goods are in the stock-allocated state.
    assertEquals(java.util.Set.of(sale.f_id), states.findTradeIds(CustomerGoodsState.GoodsStateKind.STOCK_ALLOC));
    assertEquals(1, new DeliveryBuilder(session).getAllocatedTrades().size());
    list.reload(null);
    // The trade is now FIXED, so reloading drops the count back to the snapshot.
    assertEquals(estimates + " 件の見積", list.countLabel.getText());
  }

  /** グリッドのセルを押す */
  static void click(Control grid, Rectangle cell) {
    // The shell is sized and laid out first, so that the grid has real dimensions before cell
    // coordinates are used.
    grid.getShell().setSize(1200, 400);
    grid.getShell().layout(true, true);
    Event click = new Event();
    click.button = 1;
    // Presses the centre of the cell. For example, a cell at x 100 with width 80 is pressed at x
    // 140. Only MouseDown is sent.
    click.x = cell.x + cell.width / 2;
    click.y = cell.y + cell.height / 2;
    grid.notifyListeners(SWT.MouseDown, click);
  }

  /**
   * Depth-first search of the widget tree. It returns the first GridControl found, or null when
   * the tree holds none.
   */
  static GridControl gridIn(Composite composite) {
    for (Control child : composite.getChildren()) {
      GridControl grid = child instanceof GridControl ? (GridControl) child : child instanceof Composite ? gridIn((Composite) child) : null;
      if (grid != null) return grid;
    }
    return null;
  }

  /**
   * 販売状態の欄を押して仮注にした二つの商品は、販売にしても出庫せずに仮受注となり、客注振分に並ぶ（発注の欄を押しても
   * 常に発注する）。振り分けると主仕入先への一つの発注になり、その発注は客注商品ありとして顧客コードを示し、仮受注は残らない。
   * その入荷で顧客の数量は引当ロケに引き当てられ（在庫には入らない）、配送して納品完了になる
   */
  @Test
  void assumedOrderLinesBecomeOneSupplierOrder() {
    // One supplier is main for both goods, which is why allocation below must yield exactly one
    // order.
    Supplier supplier = mainSupplier("山田商店", apple, juice);
    // A new order kind, handed to createOrders later. It is committed with the supplier changes.
    OrderKind kind = ((OrderKind.OrderKindStore) session.getStore(OrderKind.class)).newRecord();
    kind.sok_name = "客注";
    kind.write(null);
    session.commit();

    SalesEditWindow panel = salesWindow(null);
    panel.customerPanel.setCustomer(customer);
    panel.addGoods(apple, GsQuantity.ONE);
    panel.addGoods(juice, new GsQuantity(2));
    // Presses column 5 of rows 0 and 1. This switches each line's procurement method to assumed
    // order, checked on row 1.
    for (int row = 0; row < 2; row++) click(panel.goodsGrid.getControl(), panel.goodsGrid.getCellBounds(row, 5));
    assertEquals(CustomerTradeGoods.ProcurementMethod.ASSUMED_ORDER, panel.model.getGoodsItem(1).getTradeGoods().getMethod());
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    // Full payment of the real total in cash, so nothing stays receivable.
    panel.model.getReceiving().setReceiving(methods.findBySystem(CustomerPayMethod.PayMethodSystem.CASH), panel.model.getRealTotal().toMoney());
    int moves = session.queryInt("select count(*) from gs_inventory_move");
    Trace saleTrace = ((Trace.TraceStore) session.getStore(Trace.class)).newTrace(Terminal.getCurrent(), trace.getStaff());
    assertTrue(panel.save(saleTrace, TradeState.FIXED).execute(session));
    session.commit();
    // Assumed-order lines leave the inventory-move count unchanged, even in a fixed sale.
    assertEquals(moves, session.queryInt("select count(*) from gs_inventory_move"), "仮注の商品は出庫しない");

    CustSuppOrderPanel allocation = new CustSuppOrderPanel();
    new Binder().createControl(new Shell(shell), allocation, new ControllerItem(allocation, allocation.getPanelItem()));
    allocation.bindSession(session, shell);
    // The allocation grid is not exposed as a field, so it is found by walking the panel's shell.
    GridControl allocationGrid = gridIn(allocation.kindCombo.getControl().getShell());
    assertEquals(2, allocationGrid.getRowCount());
    // One row per assumed-order line is expected, and the first cell of row 0 is then pressed.
    click(allocationGrid, allocationGrid.getCellRect(0, 0));

    AssumedOrderBuilder assumed = new AssumedOrderBuilder(session);
    SupplierOrder[] orders = assumed.createOrders(null, trace, kind);
    session.commit();
    assertEquals(1, orders.length);
    // One order holds both lines as two chains, and its destination text carries the customer
    // code.
    assertEquals(2, orders[0].getOrderChains().length);
    assertEquals("客注商品あり。顧客コード：" + customer.cst_code, orders[0].getDestinationText());
    // A fresh builder finds no assumed-order rows left once orders exist.
    assertEquals(0, new AssumedOrderBuilder(session).rowCount());

    // 入荷検品：発注で予約済になった数量が顧客注文引当ロケのデポに引き当てられる。販売済なので在庫数には入らない
    Depot allocDepot = depot(session, 2, "客注置場");
    // Arrival settings: ordinary stock goes to the terminal's depot, and allocated quantity goes
    // to location 1 of the new depot 2.
    IncomingSetting setting = IncomingSetting.load(session);
    setting.stock_depot_id = Terminal.getCurrent().trm_depot_id;
    setting.alloc_loc_id = ((DepotLocation.DepotLocationFactory) session.getStore(DepotLocation.class)).findOrCreate(allocDepot.f_id, 1, "客注棚").f_id;
    ((Preference.PreferenceStore) session.getStore(Preference.class)).savePreference(IncomingSetting.class, setting);
    SupplierArrival arrival = new SupplierArrival(null, session, supplier);
    // Arrival quantities match what was sold: 1 apple and 2 juice.
    arrival.addQuantity(supplier, apple, GsQuantity.ONE, false);
    arrival.addQuantity(supplier, juice, new GsQuantity(2), false);
    assertNotNull(arrival.save(trace));
    session.commit();
    // Allocated arrivals add no inventory move, so the count still equals the snapshot from before
    // the sale.
    assertEquals(moves, session.queryInt("select count(*) from gs_inventory_move"), "引き当てた分は在庫に入らない");
    CustomerTradeGoods[] lines = panel.model.getTrade().getTradeGoods();
    for (CustomerTradeGoods line : lines) {
      // Each line reads "引当中：" followed by its own quantity, and its first allocation sits in the
      // allocation depot.
      assertEquals("引当中：" + line.ctg_quantity, deliveryStatus(line).getStatusText());
      StockAlloc[] allocs = ((StockAlloc.StockAllocStore) session.getStore(StockAlloc.class)).findByCustTradeGoodsId(line.f_id);
      assertEquals(allocDepot.f_id, allocs[0].sal_depot_id);
    }

    // 引き当てた取引は配送でき、配送完了で納品完了になる
    DeliveryBuilder builder = new DeliveryBuilder(session);
    // Builds the index list 0..n-1 so that every allocated trade is selected. For example, 3
    // allocated trades give {0, 1, 2}, all moved to pending.
    int[] all = new int[builder.getAllocatedTrades().size()];
    for (int i = 0; i < all.length; i++) all[i] = i;
    builder.getPendingTrades().mergeTrades(builder.getAllocatedTrades().removeTrades(all));
    // The delivery built from the pending trades is completed at the current terminal by the
    // fixture staff.
    new DeliveryCompletedModel(builder.createDelivery(trace, null)).complete(Terminal.getCurrent(), trace.getStaff());
    session.commit();
    // Each line's status becomes "納品完了" once completion is committed.
    for (CustomerTradeGoods line : lines) assertEquals("納品完了", deliveryStatus(line).getStatusText());
  }

  /**
   * 仮注で販売した2個が1個ずつ二度に分けて入荷すると、引当は二つになるが、その取引の配送の商品は合わせて2個で、
   * この配送で全納品となる取引として数えられる
   */
  @Test
  void lineArrivingInTwoPartsIsDeliveredOnce() {
    // A new buyer whose name identifies this trade among allocated trades left by other tests.
    Customer buyer = person(session, "木村　四郎").getCustomer();
    Goods melon = goods(session, 401, 1000);
    Supplier supplier = mainSupplier("果物問屋", melon);
    OrderKind kind = ((OrderKind.OrderKindStore) session.getStore(OrderKind.class)).newRecord();
    kind.sok_name = "分納";
    kind.write(null);
    session.commit();
    SalesEditWindow panel = salesWindow(null);
    panel.customerPanel.setCustomer(buyer);
    panel.addGoods(melon, new GsQuantity(2));
    // Only row 0 exists here, so a single click makes the melon line an assumed order for 2.
    click(panel.goodsGrid.getControl(), panel.goodsGrid.getCellBounds(0, 5));
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    panel.model.getReceiving().setReceiving(methods.findBySystem(CustomerPayMethod.PayMethodSystem.CASH), panel.model.getRealTotal().toMoney());
    assertTrue(panel.save(saleTrace(), TradeState.FIXED).execute(session));
    session.commit();
    // The returned orders are not checked. The test only needs the supplier order that the
    // arrivals below fill.
    new AssumedOrderBuilder(session).createOrders(null, trace, kind);
    IncomingSetting setting = IncomingSetting.load(session);
    setting.stock_depot_id = Terminal.getCurrent().trm_depot_id;
    // Depot 3 with location 1 becomes the allocation target for this test's arrivals.
    setting.alloc_loc_id = ((DepotLocation.DepotLocationFactory) session.getStore(DepotLocation.class)).findOrCreate(depot(session, 3, "分納置場").f_id, 1, "分納棚").f_id;
    ((Preference.PreferenceStore) session.getStore(Preference.class)).savePreference(IncomingSetting.class, setting);
    session.commit();
    // Two separate arrivals of 1 each, each saved and committed, give two allocations for the one
    // line.
    for (int i = 0; i < 2; i++) {
      SupplierArrival arrival = new SupplierArrival(null, session, supplier);
      arrival.addQuantity(supplier, melon, GsQuantity.ONE, false);
      assertNotNull(arrival.save(trace));
      session.commit();
    }

    DeliveryBuilder builder = new DeliveryBuilder(session);
    DeliveryBuilder.TradeProxy[] allocated = builder.getAllocatedTrades().toArray();
    int mine = 0;
    while (!allocated[mine].getName().equals("木村　四郎")) mine++;
    // Only this buyer's trade moves to pending, so the delivery holds just this customer.
    builder.getPendingTrades().mergeTrades(builder.getAllocatedTrades().removeTrades(new int[] { mine }));
    Delivery delivery = builder.createDelivery(trace, null);
    session.commit();
    delivery.loadCustomers();
    GsQuantity delivered = GsQuantity.ZERO;
    // Adds up the goods rows of the first customer. The two partial allocations of 1 must sum to
    // 2.
    for (DeliveryGoods goods : delivery.queryCustomers()[0].getGoods()) delivered = delivered.add(goods.dvg_quantity);
    assertEquals(new GsQuantity(2), delivered);
    assertEquals(1, delivery.countTradedCustomers());
  }

  /** 商品の主仕入先になる仕入先 */
  static Supplier mainSupplier(String name, Goods... goods) {
    // The goods are written but not committed, so the caller commits along with its own records.
    Supplier supplier = supplier(session, name);
    for (Goods each : goods) {
      each.gds_main_supplier_id = supplier.f_id;
      each.write(null);
    }
    return supplier;
  }

  /**
   * Reads the line's delivery status fresh from the store by id, so it reflects commits made after
   * the line was loaded.
   */
  static CustomerTradeGoods.DeliveryStatus deliveryStatus(CustomerTradeGoods line) {
    return ((CustomerTradeGoods.CustomerTradeGoodsStore) session.getStore(CustomerTradeGoods.class)).findById(line.f_id);
  }

  /**
   * 数量の欄は商品の「数量に小数点が可能」に従う：通常の商品は整数を打て（小数点は拒む）、可能な商品は1.5を打てる。見積・販売の行でも、
   * 発注処理の行（その数量で発注になる）でも同じ。発注処理は発注種類が無ければ何も書かずに断り、主仕入先の無い商品は仕品番も空で発注しない
   */
  @Test
  void quantityCellsTakeFractionsOnlyWhereTheGoodsAllows() {
    // Nail gets no main supplier, so it later shows an empty supplier goods code and is left out
    // of the order.
    Goods bolt = goods(session, 201, 100), rice = goods(session, 202, 400), nail = goods(session, 203, 50);
    // The fraction flag reaches the database through the write in mainSupplier, which covers bolt
    // and rice.
    rice.gds_frac_quantity = true;
    mainSupplier("発注先", bolt, rice);
    for (Goods goods : new Goods[] { bolt, rice, nail }) {
      // Order point 5 and adequate stock 20 for each goods, so all three can appear in the
      // under-order-point model built below.
      OrderPolicy policy = ((OrderPolicy.OrderPolicyStore) session.getStore(OrderPolicy.class)).newRecord();
      policy.gop_goods_id = goods.f_id;
      policy.gop_order_point = new GsQuantity(5);
      policy.gop_adequate_stock = new GsQuantity(20);
      policy.write(null);
    }
    session.commit();

    SalesEditWindow sales = salesWindow(null);
    sales.addGoods(bolt, GsQuantity.ONE);
    sales.addGoods(rice, GsQuantity.ONE);
    // Typing "3." on the integer-only bolt line has its dot rejected, leaving "3". Rice keeps
    // "1.5".
    assertEquals("3", typeQuantity((GridControl) sales.goodsGrid.getControl(), 0, "3."));
    assertEquals("1.5", typeQuantity((GridControl) sales.goodsGrid.getControl(), 1, "1.5"));
    assertEquals(new GsQuantity(3), sales.model.getGoodsItem(0).getTradeGoods().ctg_quantity);
    assertEquals(new GsQuantity(1.5), sales.model.getGoodsItem(1).getTradeGoods().ctg_quantity);

    // 発注処理（OrderCondPanel.condSetting）：発注種類の無い条件では発注実行を断り、発注は書かれない
    OrderGoodsPanel order = new OrderGoodsPanel();
    new Binder().createControl(new Shell(shell), order, new ControllerItem(order, order.getPanelItem()));
    order.bindSession(session, shell);
    order.setOrderModel(new UnderOrderPointList(null, session, new UnderOrderPointPlan(session, null), true), null);
    List<String> answered = new ArrayList<>();
    // doOrder blocks in a modal message box. After 500 ms the timer answers every open box with
    // false and records its text.
    shell.getDisplay().timerExec(500, () -> answered.addAll(AloneStartProbe.answerMessageBoxes(false)));
    order.doOrder(null);
    assertTrue(answered.toString().contains("発注書種類の指定がありません"), answered.toString());
    // No order goods exist for bolt or rice after the refusal.
    assertEquals(0, session.queryInt("select count(*) from gs_supp_order_goods where sog_goods_id in (?, ?)", bolt.f_id, rice.f_id));

    Map<Long, Integer> rows = new HashMap<>();
    // Maps goods id to row index, since the test does not fix the model's row order.
    for (int row = 0; row < order.orderModel.rowCount(); row++) rows.put(order.orderModel.getRow(row).getGoods().f_id, row);
    assertEquals("", order.orderModel.getRow(rows.get(nail.f_id)).getSupplierGoodsCode());
    GridControl grid = (GridControl) order.goodsGrid.getControl();
    // "12." becomes 12 on the integer-only bolt row, and rice takes 1.5. These are the quantities
    // that are ordered.
    assertEquals("12", typeQuantity(grid, rows.get(bolt.f_id), "12."));
    assertEquals("1.5", typeQuantity(grid, rows.get(rice.f_id), "1.5"));
    OrderKind kind = ((OrderKind.OrderKindStore) session.getStore(OrderKind.class)).newRecord();
    kind.sok_name = "通常";
    kind.write(null);
    SupplierOrder[] made = order.orderModel.createOrders(null, trace, kind);
    session.commit();
    // Nail is excluded, and bolt and rice share one supplier, so exactly one order with two lines
    // results.
    assertEquals(1, made.length);
    Map<Long, GsQuantity> ordered = new HashMap<>();
    for (SuppOrderGoods line : made[0].getOrderGoods()) ordered.put(line.sog_goods_id, line.sog_quantity);
    assertEquals(Map.of(bolt.f_id, new GsQuantity(12), rice.f_id, new GsQuantity(1.5)), ordered);
  }

  /** 数量の欄を開き、キーを打つように一文字ずつ入れ（拒まれた文字は入らない）、欄を閉じる。入った文字列を返す */
  static String typeQuantity(GridControl grid, int row, String keys) {
    // Finds the column headed "数量" by scanning names. This throws if no such column exists.
    int col = 0;
    while (!grid.getColumns().getName(col).equals("数量")) col++;
    grid.setSelection(row, col);
    assertTrue(grid.openEditor());
    Text text = textIn(grid);
    assertTrue(text.getEditable());
    // Clears the editor so that the returned text is only what the keys produced.
    text.setText("");
    for (char key : keys.toCharArray()) {
      Event typed = new Event();
      typed.character = key;
      typed.text = String.valueOf(key);
      // Each key is inserted at the current end of the text. A Verify listener may clear doit to
      // reject it, and then nothing is appended. For example, "3." appends 3 and rejects the dot.
      typed.start = typed.end = text.getCharCount();
      typed.doit = true;
      text.notifyListeners(SWT.Verify, typed);
      if (typed.doit) text.append(typed.text);
    }
    String entered = text.getText();
    // The editor must agree to close with the typed value before closeEditor commits it to the
    // row.
    assertTrue(grid.canCloseEditor());
    grid.closeEditor();
    return entered;
  }

  /** 開いている欄エディタの文字欄 */
  static Text textIn(Composite composite) {
    for (Control child : composite.getChildren()) {
      // Hidden children are skipped, so a hidden text field is not returned in place of the open
      // editor's.
      if (!child.getVisible()) continue;
      Text text = child instanceof Text ? (Text) child : child instanceof Composite ? textIn((Composite) child) : null;
      if (text != null) return text;
    }
    return null;
  }

  /** 今日に適用する特売を開いた特売編集 */
  static BargainEditPanel bargainEditor(Bargain bargain) {
    BargainEditPanel panel = new BargainEditPanel();
    new Binder().createControl(new Shell(shell), panel, new ControllerItem(panel, panel.getPanelItem()));
    panel.bindSession(session, shell);
    BargainData data = new BargainData();
    // The only date selection is a one-day span of today, so the bargain applies to sales made
    // today.
    data.dateTimeSelection.dateSelectionArray.add(new DateSelection(new DateSpan(new EDate())));
    bargain.setData(data);
    panel.setBargain(bargain);
    return panel;
  }

  /** 特売編集で適用日・商品・特価・ポイント倍率を指定して保存すると、その日の販売で商品が特価になる */
  @Test
  void editedBargainPriceApplies() {
    Bargain.BargainStore bargains = session.getStore(Bargain.class);
    Bargain bargain = bargains.newRecord();
    BargainEditPanel panel = bargainEditor(bargain);
    panel.titleEdit.setText("週末セール");
    // Point multiplier 2, goods code 102 (juice) and special price 400. addGoods enters the row
    // from these fields.
    panel.rewardsEdit.setText("2");
    panel.codeEdit.setText("102");
    panel.valueEdit.setText("400");
    panel.addGoods(null);
    assertSame(bargain, panel.save());
    // The stored record, re-read by id, carries the multiplier typed into the editor.
    assertEquals(2, bargains.findRecord(bargain.f_id).bgn_rewards_sale);

    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    SaleModel sale = new SaleModel(trades.newRecord(), Terminal.getCurrent());
    // The applier for today stamps the model with the current time, so today's bargain matches
    // juice when it is inserted.
    new BargainApplier(session, new EDate()).setModelTime(sale, new ETime());
    sale.insertGoods(0, juice, new GsPrice(525), null, GsQuantity.ONE, null);
    // Juice listed at 525 totals 400 under the bargain, and the line records the bargain's id.
    assertEquals(400, sale.getRealTotal().getValue().intValue());
    assertEquals(bargain.f_id, sale.getGoodsItem(0).getBargainId());
  }

  /**
   * 特売編集でセット（構成商品ごとの一組の個数）とミックス（一組の個数）を作って保存すると、販売で組がそろったときだけ値引の行が
   * 加わる。数でない個数は断られる
   */
  @Test
  void editedSetAndMixBargainsDiscountCompleteUnits() {
    Goods a = goods(session, 301, 100), b = goods(session, 302, 150), c = goods(session, 303, 120), d = goods(session, 304, 120);
    Goods.ensureAllSystemGoods(session);
    session.commit();
    Bargain.BargainStore bargains = session.getStore(Bargain.class);
    Bargain bargain = bargains.newRecord();
    BargainEditPanel panel = bargainEditor(bargain);
    panel.titleEdit.setText("組み合わせ");
    panel.rewardsEdit.setText("1");
    // Kind index 1: a set of one of goods 301 and two of goods 302 for 350. Their regular price is
    // 100 + 2 × 150 = 400.
    panel.kindCombo.select(1);
    panel.codeEdit.setText("301");
    panel.countEdit.setText("1");
    panel.valueEdit.setText("350");
    panel.addGoods(null);
    panel.codeEdit.setText("302");
    // A non-numeric count is refused with a message box answered by the timer. The member is then
    // added with count 2.
    panel.countEdit.setText("二");
    List<String> answered = new ArrayList<>();
    shell.getDisplay().timerExec(500, () -> answered.addAll(AloneStartProbe.answerMessageBoxes(false)));
    panel.addMember(null);
    assertTrue(answered.toString().contains("個数を1以上の数で入力してください"), answered.toString());
    panel.countEdit.setText("2");
    panel.addMember(null);
    // Kind index 2: any three of goods 303 and 304 for 300.
    panel.kindCombo.select(2);
    panel.codeEdit.setText("303");
    panel.countEdit.setText("3");
    panel.valueEdit.setText("300");
    panel.addGoods(null);
    panel.codeEdit.setText("304");
    panel.addMember(null);
    assertSame(bargain, panel.save());

    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    SaleModel sale = new SaleModel(trades.newRecord(), Terminal.getCurrent());
    new BargainApplier(session, new EDate()).setModelTime(sale, new ETime());
    sale.insertGoods(0, a, new GsPrice(100), null, new GsQuantity(2), null);
    sale.insertGoods(1, b, new GsPrice(150), null, new GsQuantity(4), null);
    // Two a and four b make two complete sets. Regular 200 + 600 = 800 becomes 2 × 350 = 700, so a
    // discount row is added: 3 rows.
    assertEquals(3, sale.getRowCount());
    assertEquals(700, sale.getRealTotal().getValue().intValue());
    sale.insertGoods(3, c, new GsPrice(120), null, new GsQuantity(2), null);
    // Two c make only two of the three mix units, so no discount row is added yet: 4 rows.
    assertEquals(4, sale.getRowCount());
    sale.insertGoods(4, d, new GsPrice(120), null, GsQuantity.ONE, null);
    // One d completes the unit. A d row and a discount row are added, 6 rows, and c 240 + d 120 =
    // 360 is cut to 300.
    assertEquals(6, sale.getRowCount());
    assertEquals(700 + 300, sale.getRealTotal().getValue().intValue());
  }
  /** 販売の日時と担当（端末で取り直すトレース） */
  static Trace saleTrace() {
    // Builds a new trace on each call, so each sale save gets its own trace for the current
    // terminal and staff.
    return ((Trace.TraceStore) session.getStore(Trace.class)).newTrace(Terminal.getCurrent(), trace.getStaff());
  }

  /** 保存した販売を開き直し、現金の入金を0にしてカードで受け取ると、現金の入金は消え、販売に残る入金はカードだけ */
  @Test
  void cashSetToZeroOnSavedSaleIsDeleted() {
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    CustomerPayMethod cash = methods.findBySystem(CustomerPayMethod.PayMethodSystem.CASH);
    CustomerPayMethod card = methods.newRecord();
    card.cpm_name = "カード";
    // The new card method is marked available on the counter.
    card.cpm_avail_on_counter = true;
    card.write(null);
    SalesEditWindow panel = salesWindow(null);
    panel.customerPanel.setCustomer(customer);
    panel.addGoods(apple, GsQuantity.ONE);
    // Cash of 840 pays exactly the tax-included apple price.
    panel.model.getReceiving().setReceiving(cash, new GsMoney(840));
    panel.save(saleTrace(), TradeState.FIXED);
    session.commit();
    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    CustomerTrade sale = trades.findRecord(panel.model.getTrade().f_id);
    // Id of the cash receiving, used to check that it is deleted after the second save.
    Long paid = sale.getReceivings()[0].f_id;

    panel = salesWindow(sale);
    panel.model.getReceiving().setReceiving(cash, GsMoney.ZERO);
    panel.model.getReceiving().setReceiving(card, new GsMoney(840));
    panel.save(saleTrace(), TradeState.FIXED);
    session.commit();
    // The zeroed cash receiving row is gone, and the trade keeps one payment allocation, which is
    // the card's.
    assertEquals(0, session.queryInt("select count(*) from gs_cust_receiving where f_id=?", paid));
    assertEquals(1, session.queryInt("select count(*) from gs_cust_pay_alloc where cpa_cust_trade_id=?", sale.f_id));
  }

  /** 販売を見積に戻すと無効になり、その日を再集計すると顧客の月・年の売上からも消える */
  @Test
  void saleTurnedBackIntoEstimateLeavesCustomerSums() {
    // A new buyer, so the customer sums contain only this sale.
    Customer buyer = person(session, "田中　三郎").getCustomer();
    SalesEditWindow panel = salesWindow(null);
    panel.customerPanel.setCustomer(buyer);
    panel.addGoods(juice, GsQuantity.ONE);
    CustomerPayMethod.CustomerPayMethodStore methods = session.getStore(CustomerPayMethod.class);
    panel.model.getReceiving().setReceiving(methods.findBySystem(CustomerPayMethod.PayMethodSystem.CASH), new GsMoney(525));
    panel.save(saleTrace(), TradeState.FIXED);
    session.commit();
    DateSpan today = new DateSpan(new EDate());
    // Recalculates today's sums. It must succeed before the summaries are read.
    assertTrue(SumMaker.makeupSpan(null, session, today));
    session.commit();
    SalesSummary months = new SalesSummary(session), years = new SalesSummary(session);
    // Months use the default span and years use SumSpan.YEARS_3. Both hold the 525 juice sale.
    years.setSumSpan(SumSpan.YEARS_3);
    months.setCustomer(buyer);
    years.setCustomer(buyer);
    assertEquals(525, months.getTotalAmount().intValue());
    assertEquals(525, years.getTotalAmount().intValue());

    CustomerTrade.TradeStore trades = session.getStore(CustomerTrade.class);
    // Reopens the sale and saves it back as an estimate, with a null trace.
    salesWindow(trades.findRecord(panel.model.getTrade().f_id)).save(null, TradeState.ESTIMATING);
    session.commit();
    assertTrue(SumMaker.makeupSpan(null, session, today));
    session.commit();
    // Setting the customer again makes both summaries read the recalculated sums, which are now 0.
    months.setCustomer(buyer);
    years.setCustomer(buyer);
    assertEquals(0, months.getTotalAmount().intValue());
    assertEquals(0, years.getTotalAmount().intValue());
  }
}
