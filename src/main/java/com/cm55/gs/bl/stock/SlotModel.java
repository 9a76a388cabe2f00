/*
 * Edits per-goods replenishment settings at one depot: minimum quantity, display quantity and a
 * display flag. The constructor loads the existing DepotFill records and order policies for the
 * given goods ids and builds one Slot per id in the same order. Bulk setters then change every
 * slot, validate checks that no minimum exceeds its display quantity, and write persists all slots
 * under one savepoint.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Map;

public class SlotModel {

  private static final Logger log = LogFactory2.getLogger(SlotModel.class);

  /**
   * depot must be non-null because its fields are read here and its id is used when records are
   * created.
   */
  public SlotModel(Session session, Depot depot, Long[] goodsIds) {

    if (log.isTraceEnabled()) {
      log.trace("FillUpSetModel " + depot.dpt_number + ", " + goodsIds);
    }

    this.session = session;
    this.depot = depot;

    DepotFill.DepotFillStore fillStore = session.getStore(DepotFill.class);
    // Keyed by goods id; goods without a fill record map to null and their slots start from
    // defaults.
    Map<Long, DepotFill> fillUpMap = fillStore.findGoodsMap(depot.f_id, goodsIds);

    OrderPolicy.OrderPolicyStore policyStore = session.getStore(OrderPolicy.class);
    OrderPolicy[] policies = policyStore.findByGoodsIds(goodsIds);

    if (log.isTraceEnabled()) {
      log.trace("fillUpMap " + depot + "," + fillUpMap.size());
    }

    slots = new Slot[goodsIds.length];
    for (int i = 0; i < slots.length; i++) {
      Long goodsId = goodsIds[i];
      // Policies are taken by position, so slot i gets policies[i] for goodsIds[i].
      slots[i] = new Slot(goodsId, fillUpMap.get(goodsId), policies[i]);
    }
  }

  protected Session session;

  protected Depot depot;

  protected Slot[] slots;

  public int size() {
    return slots.length;
  }

  public Slot getSlot(int row) {
    return slots[row];
  }

  public void setDisplayAll(boolean value) {
    for (Slot slot: slots) {
      slot.display = value;
    }
  }

  public void setShowQtyAll(GsQuantity value) {
    for (Slot slot: slots) {
      slot.showQty = value;
    }
  }

  public void resetShowQty() {
    for (Slot slot: slots) {
      // Falls back to the policy's adequate stock, which is zero when the slot has no policy.
      slot.showQty = slot.getAdequateStock();
    }
  }

  public void setMinQtyAll(GsQuantity value) {
    for (Slot slot: slots) {
      slot.minQty = value;
    }
  }

  /**
   * The minimum becomes rate percent of the display quantity, rounded and clamped to [0, showQty].
   * For example, showQty 12 and rate 25 give 3; rate 150 gives 18, clamped to 12.
   */
  public void applyRate(int rate) {
    for (Slot slot: slots) {
      slot.minQty = new GsQuantity(Math.round(slot.showQty.getValue().doubleValue() * rate / 100.0));
      slot.minQty = slot.minQty.clamp(GsQuantity.ZERO, slot.showQty);
    }
  }

  public void applyStock(GsQuantity value) {
    for (Slot slot: slots) {
      slot.setStock(value);
    }
  }

  public String validate() {
    for (Slot slot: slots) {
      // Stops at the first offending slot and returns the message; null means every slot passed.
      if (slot.minQty.compareTo(slot.showQty) > 0) return "「補充点＞適正展示数」となっている商品があります";
    }
    return null;
  }

  public void write() {
    // The rollback in finally runs on every path, so a slot write that throws leads to a rollback
    // instead of reaching commit.
    Transaction savePt = session.savePoint();
    try {
      for (Slot slot: slots) {
        slot.write();
      }
      savePt.commit();
    }
    finally {
      savePt.rollback();
    }
  }

  public class Slot {

    Long goodsId;

    DepotFill fillRecord;

    OrderPolicy policy;

    public GsQuantity minQty = GsQuantity.ZERO;

    public GsQuantity showQty = GsQuantity.ZERO;

    public boolean display = true;

    /**
     * Values from an existing record override the zero and display-on defaults.
     */
    private Slot(Long goodsId, DepotFill record, OrderPolicy policy) {
      this.goodsId = goodsId;
      this.fillRecord = record;
      this.policy = policy;
      if (record != null) {
        this.minQty = record.dfl_min_qty;
        this.showQty = record.dfl_show_qty;
        this.display = record.dfl_display;
      }
    }

    public Goods getGoods() {
      return (Goods)session.getEntity(goodsId);
    }

    public OrderPolicy getPolicy() {
      return policy;
    }

    public GsQuantity getAdequateStock() {
      if (policy == null) return GsQuantity.ZERO;
      return policy.gop_adequate_stock;
    }

    public GsQuantity getOrderPoint() {
      if (policy == null) return GsQuantity.ZERO;
      return policy.gop_order_point;
    }

    public GsQuantity getOrderUnit() {
      if (policy == null) return GsQuantity.ZERO;
      return policy.gop_order_unit;
    }

    public GsQuantity getOrderQty() {
      // Order quantity is display minus minimum, e.g. 10 − 4 = 6.
      return showQty.subtract(minQty);
    }

    public void setStock(GsQuantity value) {
      // Treats value as current stock. Display 10 and stock 3 give a minimum of 7; stock 12 gives
      // −2, which is raised to zero.
      minQty = showQty.subtract(value);
      if (minQty.isNegative()) minQty = GsQuantity.ZERO;
    }

    /**
     * A displayed slot with zero display quantity counts as default: no record is created for it
     * and an existing one is deleted. Unchanged records are not rewritten, and a DbException is
     * rethrown unchecked.
     */
    private void write() {

      if (fillRecord == null) {
        if (display && showQty.isZero()) return;

        DepotFill.DepotFillStore store = session.getStore(DepotFill.class);
        fillRecord = store.newRecord();
        fillRecord.dfl_goods_id = goodsId;
        fillRecord.dfl_depot_id = depot.f_id;
      } else {

        if (display && showQty.isZero()) {
          // The reference is cleared so a later write with new values creates a fresh record.
          fillRecord.delete(null);
          fillRecord = null;
          return;
        }

        // Skips the database write when the flag and both quantities match what is stored.
        if (fillRecord.dfl_display == display //
            && fillRecord.dfl_min_qty.sameAs(minQty) //
            && fillRecord.dfl_show_qty.sameAs(showQty)) return;
      }
      fillRecord.dfl_display = display;
      fillRecord.dfl_min_qty = minQty;
      fillRecord.dfl_show_qty = showQty;
      try {
        fillRecord.write(null);
      }
      catch (DbException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
