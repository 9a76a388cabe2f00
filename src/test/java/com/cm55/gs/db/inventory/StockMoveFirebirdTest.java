/*
 * Runs stock movements against a fresh Firebird database through one session that both tests share
 * and that is closed only after them. The first test follows goods from a supplier arrival into
 * the stock depot, across to another depot, and out past the depot's stock. It checks depot
 * quantities, the total quantity, earliest expiry dates, the move and underflow records, and the
 * mismatch report. The second test runs the schema update that takes stock allocations off stock.
 * Both read results through the two helpers, which look up the depot quantity and the earliest
 * limit date for one depot and goods.
 */
package com.cm55.gs.db.inventory;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.bl.stock.MismatchedInventoryModel;
import com.cm55.gs.bl.supplier.adjust.SupplierArrival;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.schema.SchemaUpdater;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.EDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 在庫の出入り：入荷は在庫デポへの入庫（期限日つき）、デポ間の移動は期限日を引き継ぎ、デポの在庫を超える出庫は
 * アンダーフローとして記録され、総在庫とデポ在庫の合計が食い違う（在庫数異常）。
 */
public class StockMoveFirebirdTest {

  static DatabaseCreatorTest.FreshDatabase fresh;
  /**
   * One session for the whole class, opened in createDatabase and closed in dropDatabase.
   */
  static Session session;

  @BeforeAll
  static void createDatabase() throws Exception {
    fresh = new DatabaseCreatorTest.FreshDatabase("move");
    session = fresh.database.getSession();
  }

  @AfterAll
  static void dropDatabase() {
    // The session is closed before the database files are deleted.
    session.close();
    fresh.drop();
  }

  static GsQuantity depotQty(Depot depot, Goods goods) {
    DepotInventory inv = ((DepotInventory.DepotInventoryStore) session.getStore(DepotInventory.class)).findByDepotAndGoods(depot.f_id, goods.f_id);
    // There is no null check, so the depot and goods row must already exist.
    return inv.div_quantity;
  }

  static EDate limit(Depot depot, Goods goods) {
    EarliestLimit rec = ((EarliestLimit.EarliestLimitStore) session.getStore(EarliestLimit.class)).findByGoodsAndDepot(goods.f_id, depot.f_id);
    // Null when the depot has no earliest-limit record for the goods, which is how the test sees a
    // date cleared.
    return rec == null ? null : rec.etl_date;
  }

  @Test
  void incomingMoveAndUnderflow() {
    // Depot numbers 1 and 2 and goods code 1 differ from those of the other test (3, 4 and code
    // 2), since both tests share one database.
    Depot shop = depot(session, 1, "店舗");
    Depot store = depot(session, 2, "倉庫");
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    Goods apple = goodsStore.newRecord();
    apple.gds_code = 1;
    apple.gds_name = "りんご";
    apple.setLimitType(Goods.LimitType.DAYS);
    apple.write(null);

    // 仕入済の5個が入荷設定の在庫デポ（倉庫）に入る
    IncomingSetting setting = IncomingSetting.load(session);
    // Points the incoming setting's stock depot at the warehouse and saves it, so the arrival
    // lands there and not in the shop.
    setting.stock_depot_id = store.f_id;
    ((Preference.PreferenceStore) session.getStore(Preference.class)).savePreference(IncomingSetting.class, setting);
    Supplier supplier = supplier(session, "青果問屋");
    // One trace is shared by the buying group, the arrival save and both later moves.
    Trace trace = ((Trace.TraceStore) session.getStore(Trace.class)).newTraceIds(null, null, true);
    BuyingGroup buyingGroup = ((BuyingGroup.BuyingGroupDao) session.getStore(BuyingGroup.class)).newRecord();
    buyingGroup.sbp_supplier_id = supplier.f_id;
    buyingGroup.sbp_trace_id = trace.f_id;
    buyingGroup.setBuyingType(BuyingGroup.BuyingType.NORMAL);
    buyingGroup.write(null);
    BuyingGoods buyingGoods = ((BuyingGoods.BuyingGoodsStore) session.getStore(BuyingGoods.class)).newRecord();
    buyingGoods.sbg_buying_group_id = buyingGroup.f_id;
    buyingGoods.sbg_goods_id = apple.f_id;
    // The purchase records 5 bought, matching the 5 that arrive.
    buyingGoods.sbg_quantity = new GsQuantity(5);
    buyingGoods.write(null);
    SupplierArrival arrival = new SupplierArrival(null, session, supplier);
    arrival.addQuantity(supplier, apple, new GsQuantity(5), false);
    // The expiry date is ten days ahead and is set on the arrival's first slot.
    EDate expiry = new EDate().addDays(10);
    arrival.getSlot(0).setEarliestLimit(expiry);
    // save must return a non-null result.
    assertNotNull(arrival.save(trace));
    session.commit();
    // After the commit, the warehouse holds 5, the goods total is 5, and the warehouse carries the
    // expiry date.
    assertEquals(new GsQuantity(5), depotQty(store, apple));
    assertEquals(new GsQuantity(5), ((GoodsInventory.GoodsInventoryStore) session.getStore(GoodsInventory.class)).getQuantityByGoods(apple.f_id));
    assertEquals(expiry, limit(store, apple));
    InventoryMove[] moves = ((InventoryMove.InventoryMoveStore) session.getStore(InventoryMove.class)).getAllRecords(null);
    assertEquals(1, moves.length);
    // The arrival is so far the only move, recorded as STORAGE.
    assertEquals(InventoryMove.MoveType.STORAGE, moves[0].getType());

    // 倉庫から店舗へ3個：店舗は倉庫の期限日を引き継ぐ。店舗から5個売ると2個足りない
    DelayedTrxQueue txs = new DelayedTrxQueue();
    // Each move runs in its own queue; execute is expected to return true.
    txs.add(new InventoryMove.MoveOperation(session, trace.f_id, apple.f_id, new GsQuantity(3), store.f_id, shop.f_id));
    assertTrue(txs.execute(session));
    // The shop had no stock before, so it takes the warehouse's expiry date along with the 3
    // moved.
    assertEquals(expiry, limit(shop, apple));
    txs = new DelayedTrxQueue();
    txs.add(new InventoryMove.SubFromDepot(session, trace.f_id, apple.f_id, new GsQuantity(5), shop.f_id, InventoryMove.MoveType.DELIVERY));
    assertTrue(txs.execute(session));
    // Trace: the warehouse has 5 − 3 = 2 and is untouched by the delivery; the shop has 3 − 5,
    // which stops at 0, and the 2 short become an underflow.
    assertEquals(new GsQuantity(2), depotQty(store, apple));
    assertEquals(GsQuantity.ZERO, depotQty(shop, apple));
    assertNull(limit(shop, apple), "在庫の無くなったデポの期限日は消える");
    InventoryUnderflow[] underflows = ((InventoryUnderflow.InventoryUnderflowStore) session.getStore(InventoryUnderflow.class)).getAllRecords(null);
    assertEquals(1, underflows.length);
    // The depot was short by 2, while the total flow is 0 because the total of 5 covered the
    // delivery.
    assertEquals(new GsQuantity(2), underflows[0].iuf_depot_flow);
    assertEquals(GsQuantity.ZERO, underflows[0].iuf_total_flow);
    MismatchedInventoryModel mismatched = new MismatchedInventoryModel(session);
    // Total stock went from 5 to 5 − 5 = 0, while the depots still sum to 2 + 0 = 2, so the goods
    // is the one mismatched row.
    assertEquals(1, mismatched.getRowCount(), "総在庫0・デポ合計2");
    assertEquals(apple.f_id, mismatched.getGoodsIds()[0]);
  }

  /** 版481への更新：出荷引当の数量は、引当のあるデポの在庫と総在庫から引かれる */
  @Test
  void upgradeTakesAllocationOffStock() {
    Depot store = depot(session, 3, "倉庫3"), backyard = depot(session, 4, "倉庫4");
    Goods pear = goods(session, 2);
    // Warehouse 3 holds 10 and warehouse 4 holds 5; the total record is written as 15 to match.
    for (Object[] row : new Object[][] {{store, 10}, {backyard, 5}}) {
      DepotInventory inv = ((DepotInventory.DepotInventoryStore) session.getStore(DepotInventory.class)).newRecord();
      inv.div_depot_id = ((Depot) row[0]).f_id;
      inv.div_goods_id = pear.f_id;
      inv.div_quantity = new GsQuantity((int) row[1]);
      inv.write(null);
    }
    GoodsInventory total = ((GoodsInventory.GoodsInventoryStore) session.getStore(GoodsInventory.class)).newRecord();
    total.giv_goods_id = pear.f_id;
    total.giv_quantity = new GsQuantity(15);
    total.write(null);
    StockAlloc alloc = ((StockAlloc.StockAllocStore) session.getStore(StockAlloc.class)).newRecord();
    alloc.sal_depot_id = store.f_id;
    alloc.sal_goods_id = pear.f_id;
    alloc.sal_quantity = new GsQuantity(3);
    alloc.write(null);

    // Expected after the update: warehouse 3 has 10 − 3 = 7, warehouse 4 keeps 5, and the total is
    // 15 − 3 = 12.
    SchemaUpdater.update_481(session);
    assertEquals(new GsQuantity(7), depotQty(store, pear));
    assertEquals(new GsQuantity(5), depotQty(backyard, pear));
    assertEquals(new GsQuantity(12), ((GoodsInventory.GoodsInventoryStore) session.getStore(GoodsInventory.class)).getQuantityByGoods(pear.f_id));
  }
}
