/*
 * Checks SupplierArrival on a database shared by both tests. In the first test, a buying line of 5
 * is waiting and 7 arrive: 5 go to a normal slot tied to that line and 2 to a suspended slot.
 * Saving records the 5 as done, writes one suspended incoming record of 2, and books 5 into
 * inventory at the buying price. In the second test, the supplier has only an order line of 10 at
 * 200; the 2 that arrive are matched to that line, and saving updates the slip and order done
 * prices. Both tests save the incoming stock depot as a preference before creating the
 * SupplierArrival.
 */
package com.cm55.gs.bl.supplier.adjust;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.bl.supplier.adjust.UndeliveredModel.SlotKind;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.EDate;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 入荷数量は仕入済未入荷の残数まで仕入商品に割り当てられ、残りは保留となる。保存で仕入商品の入荷済数が増え、
 * 入荷レコードが書かれ、在庫は仕入の単価で入る。
 */
public class SupplierArrivalFirebirdTest {

  /**
   * This field is shared by both tests and set once in createDatabase, so records from the first
   * test stay in the database for the second.
   */
  private static DatabaseCreatorTest.FreshDatabase fresh;
  private static Database database;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = (fresh = new DatabaseCreatorTest.FreshDatabase("arr")).database;
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  @Test
  void quantityBeyondBoughtIsSuspendedAndSaveMarksBuyingDone() {
    Session session = database.getSession();
    try {
      Supplier supplier = supplier(session, "仕入先");

      Goods goods = goods(session, 1);

      Trace.TraceStore traceStore = session.getStore(Trace.class);
      // The same trace is used as the buying group's trace and is later passed to save.
      Trace trace = traceStore.newTraceIds(null, null, true);

      BuyingGroup.BuyingGroupDao buyingGroupStore = session.getStore(BuyingGroup.class);
      BuyingGroup buyingGroup = buyingGroupStore.newRecord();
      buyingGroup.sbp_supplier_id = supplier.f_id;
      buyingGroup.sbp_trace_id = trace.f_id;
      buyingGroup.setBuyingType(BuyingGroup.BuyingType.NORMAL);
      buyingGroup.sbp_charged_date = new EDate();
      buyingGroup.write(null);
      BuyingGoods.BuyingGoodsStore buyingGoodsStore = session.getStore(BuyingGoods.class);
      BuyingGoods buyingGoods = buyingGoodsStore.newRecord();
      buyingGoods.sbg_buying_group_id = buyingGroup.f_id;
      buyingGoods.sbg_goods_id = goods.f_id;
      // These 5 units at 200 are bought but not yet arrived; getProperQuantity must report exactly
      // this 5.
      buyingGoods.sbg_quantity = new GsQuantity(5);
      buyingGoods.sbg_unit_price = new GsPrice(200);
      buyingGoods.write(null);

      // The stock depot is set and saved as a preference before the SupplierArrival is
      // constructed.
      IncomingSetting setting = IncomingSetting.load(session);
      setting.stock_depot_id = depot(session, 0, "倉庫").f_id;
      ((Preference.PreferenceStore) session.getStore(Preference.class)).savePreference(IncomingSetting.class, setting);

      SupplierArrival arrival = new SupplierArrival(null, session, supplier);
      assertEquals(new GsQuantity(5), arrival.getProperQuantity(supplier, goods));
      // 7 arrive against the 5 still due, so 7 - 5 = 2 are over the bought quantity.
      arrival.addQuantity(supplier, goods, new GsQuantity(7), false);

      assertEquals(2, arrival.getSlotCount());
      assertEquals(SlotKind.NORMAL, arrival.getSlot(0).getKind());
      assertEquals(new GsQuantity(5), arrival.getSlot(0).getQuantity());
      assertEquals(buyingGoods.f_id, arrival.getSlot(0).getBuyingGoods().f_id);
      assertEquals(SlotKind.SUSPEND, arrival.getSlot(1).getKind());
      assertEquals(new GsQuantity(2), arrival.getSlot(1).getQuantity());

      // save must return a non-null result, and the commit comes before the rereads below.
      assertNotNull(arrival.save(trace));
      session.commit();

      BuyingGoods reread = session.getRecord(buyingGoods.f_id);
      assertEquals(new GsQuantity(5), reread.sbg_done);
      SupplierIncoming.SupplierIncomingDao incomingStore = session.getStore(SupplierIncoming.class);
      // Exactly one suspended incoming record exists, and it holds the 2 excess units.
      assertEquals(1, incomingStore.findSuspended().length);
      assertEquals(new GsQuantity(2), incomingStore.findSuspended()[0].sin_quantity);

      // 入庫した在庫は仕入の単価（税別200、税10）を持つ
      GoodsInventory inventory = ((GoodsInventory.GoodsInventoryStore) session.getStore(GoodsInventory.class)).findByGoods(goods.f_id);
      assertEquals(new GsQuantity(5), inventory.giv_quantity);
      assertEquals(new GsPrice(200), inventory.giv_body_price);
      assertEquals(new GsPrice(10), inventory.giv_tax_price);
    } finally {
      session.close();
    }
  }

  /** 発注（10個×200）に2個入荷すると、伝票の入荷済合計は400、未納合計は1,600になる（伝票検索の合計行） */
  @Test
  void arrivalAgainstAnOrderUpdatesTheOrderTotals() {
    Session session = database.getSession();
    try {
      Supplier supplier = supplier(session, "発注先");
      Goods goods = goods(session, 2);
      Trace trace = ((Trace.TraceStore) session.getStore(Trace.class)).newTraceIds(null, null, true);
      OrderKind kind = session.newRecord(OrderKind.class);
      kind.sok_name = "FAX";
      kind.write(null);

      SupplierOrder order = session.newRecord(SupplierOrder.class);
      order.sor_trace_id = trace.f_id;
      order.sor_supplier_id = supplier.f_id;
      order.sor_order_kind_id = kind.f_id;
      // The order and slip totals are 10 × 200 = 2000, with the adjusted totals starting equal to
      // them.
      order.sor_total_price = order.sor_adjust_price = new GsPrice(2000);
      order.write(null);
      OrderGroup slip = session.newRecord(OrderGroup.class);
      slip.sgr_supp_order_id = order.f_id;
      slip.sgr_total_price = slip.sgr_adjust_price = new GsPrice(2000);
      slip.write(null);
      SuppOrderGoods line = session.newRecord(SuppOrderGoods.class);
      line.sog_supp_order_id = order.f_id;
      line.sog_order_group_id = slip.f_id;
      line.sog_goods_id = goods.f_id;
      line.sog_quantity = line.sog_adjust_qty = new GsQuantity(10);
      line.sog_unit_price = line.sog_adjust_price = new GsPrice(200);
      line.write(null);

      IncomingSetting setting = IncomingSetting.load(session);
      setting.stock_depot_id = depot(session, 1, "倉庫2").f_id;
      ((Preference.PreferenceStore) session.getStore(Preference.class)).savePreference(IncomingSetting.class, setting);

      SupplierArrival arrival = new SupplierArrival(null, session, supplier);
      // This supplier has no buying record, so the 2 units are matched to the order line, as the
      // next line checks.
      arrival.addQuantity(supplier, goods, new GsQuantity(2), false);
      assertEquals(line.f_id, arrival.getSlot(0).getOrderGoods().f_id);
      assertNotNull(arrival.save(trace));
      session.commit();

      // The done price is 2 × 200 = 400 for both slip and order, and the net is 2000 - 400 = 1600.
      // These are read from the objects created above, not reloaded.
      assertEquals(new GsPrice(400), slip.sgr_done_price);
      assertEquals(new GsPrice(400), order.sor_done_price);
      assertEquals(new GsPrice(1600), order.getNetPrice());
    } finally {
      session.close();
    }
  }
}
