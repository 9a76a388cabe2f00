/*
 * Checks UnlocatedInventoryModel on a fresh database. The same goods has stock of 3 in a store and
 * 5 in a warehouse, and a goods location exists only on a shelf of the store. The model must list
 * exactly one row: the warehouse with quantity 5. The store's stock is left out because it has a
 * location.
 */
package com.cm55.gs.bl.stock;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

/**
 * 未配置在庫の一覧は、在庫のあるデポにその商品のロケーションが無い行を挙げる。
 */
public class UnlocatedInventoryModelFirebirdTest {

  /**
   * Writes one depot inventory row that gives the goods a quantity in the depot.
   */
  private static void stock(Session session, Depot depot, Goods goods, int quantity) {
    DepotInventory inv = ((DepotInventory.DepotInventoryStore) session.getStore(DepotInventory.class)).newRecord();
    inv.div_depot_id = depot.f_id;
    inv.div_goods_id = goods.f_id;
    inv.div_quantity = new GsQuantity(quantity);
    inv.write(null);
  }

  @Test
  void stockWithoutLocationInOtherDepotIsListed() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("unlocated");
    Session session = fresh.database.getSession();
    try {
      Depot store = depot(session, 1, "店舗"), warehouse = depot(session, 2, "倉庫");
      Goods goods = goods(session, 10);
      stock(session, store, goods, 3);
      stock(session, warehouse, goods, 5);
      // 店舗の棚1にだけ置き場所がある
      DepotLocation shelf = ((DepotLocation.DepotLocationFactory) session.getStore(DepotLocation.class)).findOrCreate(store.f_id, 1, "棚1");
      GoodsLocation loc = ((GoodsLocation.GoodsLocationStore) session.getStore(GoodsLocation.class)).newRecord();
      loc.glc_depot_loc_id = shelf.f_id;
      loc.glc_goods_id = goods.f_id;
      loc.write(null);

      // The model is built only after all records are written, and its rows are read with no
      // further call.
      UnlocatedInventoryModel model = new UnlocatedInventoryModel(session);
      assertEquals(1, model.getRowCount());
      assertEquals(warehouse.f_id, model.getRow(0).getDepot().f_id);
      assertEquals(5, model.getRow(0).quantity);
    } finally {
      session.close();
      fresh.drop();
    }
  }
}
