/*
 * The constructor computes valid stock for a given set of goods in one pass. It uses three bulk
 * lookups: inventory, outstanding supplier order quantities and quantities reserved by customer
 * order chains. Afterwards only the valid totals and the incoming map are kept.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 商品ごとの有効在庫数。有効在庫数＝在庫数＋入荷予定数（発注済未入荷）−入荷予約数（顧客注文で予約済）。
 * 指定された商品について一度に求める。
 */
public class ValidStockMap {

  private final Map<Long, GsQuantity> validMap = new HashMap<>();
  /**
   * Kept for getIncoming. The stock and reserved maps stay local to the constructor.
   */
  private final Map<Long, GsQuantity> incomingMap;

  public ValidStockMap(Session session, Set<Long> goodsIds) {
    GoodsInventory.GoodsInventoryStore invStore = session.getStore(GoodsInventory.class);
    SuppOrderGoods.Store orderStore = session.getStore(SuppOrderGoods.class);
    OrderChain.OrderChainDao chainStore = session.getStore(OrderChain.class);
    Map<Long, GsQuantity> stockMap = invStore.getQuantitiesByGoods(goodsIds);
    incomingMap = orderStore.getRemainingQtyMap(goodsIds);
    Map<Long, GsQuantity> reservedMap = chainStore.sumOrderedQuantities(goodsIds);
    for (Long goodsId: goodsIds) {
      // Missing entries count as zero. Stock 10, incoming 5 and reserved 8 give 10 + 5 − 8 = 7.
      // Reservations above supply give a negative value.
      GsQuantity valid = orZero(stockMap.get(goodsId))
          .add(orZero(incomingMap.get(goodsId)))
          .subtract(orZero(reservedMap.get(goodsId)));
      validMap.put(goodsId, valid);
    }
  }

  private static GsQuantity orZero(GsQuantity q) {
    return q == null? GsQuantity.ZERO:q;
  }

  /** 有効在庫数。指定されなかった商品はゼロ */
  public GsQuantity getValidStock(Long goodsId) {
    return orZero(validMap.get(goodsId));
  }

  /** 入荷予定数（発注済で未入荷の数） */
  public GsQuantity getIncoming(Long goodsId) {
    return orZero(incomingMap.get(goodsId));
  }
}
