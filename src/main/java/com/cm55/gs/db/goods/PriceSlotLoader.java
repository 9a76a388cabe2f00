/*
 * Receives the gs_price_slot rows queried by PriceStateStore.createSlots, one call per row, and
 * gathers them per goods ID into PriceSlot objects in slotMap. Rows dated after today only narrow
 * the slot's expiry. Earlier rows set the price for their kind.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.QueryResult;
import com.cm55.util.EDate;

import java.util.Map;

final class PriceSlotLoader implements QueryResult.ResultHandler { 
  final PriceState.PriceStateStore store;
  private final Map slotMap;
  private final EDate today;
  PriceSlotLoader(PriceState.PriceStateStore store, Map slotMap, EDate today) {
    this.store = store;
    this.slotMap = slotMap;
    this.today = today;
  }

  public void handle(QueryResult qr) {
    Long goodsId = (Long)qr.getObject(0);
    int kind = qr.getInt(1);
    EDate date = qr.getEDate(2);
    int price = qr.getInt(3);
    
    PriceState.PriceStateStore.PriceSlot slot = (PriceState.PriceStateStore.PriceSlot)slotMap.get(goodsId);
    if (slot == null) {
      slot = store.new PriceSlot(goodsId);
      slotMap.put(goodsId, slot);
    }
    
    // 未来の一日前までの見通しがわかる
    if (today.compareTo(date) < 0) {
      slot.updateExpDate(date.addDays(-1));
      return;
    }

    // kind is a PriceKind ordinal. Rows arrive oldest first, so the latest row in effect wins.
    switch (PriceSlot.PriceKind.values()[kind]) {
    case Selling:
      slot.sellingPrice = price; break;
    case StdPurchase:
      slot.purchasePrice = price; break;
    case Carfare:
      slot.carfare = price; break;
    default:
      assert(false);
    }
    
  }
}
