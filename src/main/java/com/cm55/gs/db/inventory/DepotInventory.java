/*
 * Maps one row per depot and goods pair holding that pair's stock quantity. The getters resolve
 * the two ids through the session. The nested store finds one row by both keys or deletes every
 * row for a goods. The primary key on both columns allows at most one row per pair, so a lookup by
 * both yields a single record or null.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * デポ在庫。デポごと・商品ごとの在庫数量。商品全体の在庫は{@link GoodsInventory}。
 */
@TableMapping(
  tableName = "gs_depot_inventory",
  keyClass = DepotInventory.DepotInventoryStore.class,
  description = "デポ在庫",
  primaryKeys = "0:div_depot_id,div_goods_id",
  sequenceName = "div"
)
public class DepotInventory extends Record {

  @Column(refClass = Depot.class, description = "デポ")
  public Long div_depot_id;

  @Column(refClass = Goods.class, description = "商品")
  public Long div_goods_id;

  @Column(description = "在庫数量", type = Double.class)
  public GsQuantity div_quantity = GsQuantity.ZERO;

  public Depot getDepot() {
    return getSession().findById(div_depot_id);
  }

  public Goods getGoods() {
    return getSession().findById(div_goods_id);
  }

  public static class DepotInventoryStore extends RecordStore<DepotInventory> {

    public DepotInventoryStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** デポ・商品の在庫。無ければnull */
    public DepotInventory findByDepotAndGoods(Long depotId, Long goodsId) {
      return getSingleRecord("div_depot_id=? and div_goods_id=?", depotId, goodsId);
    }

    /** 商品のすべてのデポ在庫を削除する */
    public void deleteForGoods(Object sender, Long goodsId) {
      // Loads every row for the goods across all depots and deletes each one in turn, passing the
      // sender along. No progress tracker is used.
      for (DepotInventory rec : getRecordsWhere(null, "div_goods_id=?", goodsId)) rec.delete(sender);
    }
  }
}
