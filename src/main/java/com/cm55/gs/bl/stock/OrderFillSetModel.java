/*
 * Edits, for a fixed set of goods, each goods' order policy (order point, adequate stock, order
 * unit) and, per depot, its fill settings (display flag, show quantity, min quantity). Each
 * OrderSlot holds the policy values for one goods. It reads and writes fill values through the
 * FillRecord for that goods and the currently selected depot, kept in a map keyed by goods id and
 * depot id. Bulk setters apply a value or a percentage to every slot. validate returns the first
 * error message or null, and write saves all slots and every fill record gathered so far in one
 * transaction.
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
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class OrderFillSetModel {

  private static final Logger logger = LogFactory2.getLogger(OrderFillSetModel.class);

  protected Session session;

  protected OrderSlot[] slots;
  /**
   * Keyed by (goods id, depot id). Entries accumulate as depots are selected and are never
   * replaced, so edits made under an earlier depot survive a switch and are all saved by write.
   */
  protected Map<Pair<Long, Long>, FillRecord> fillRecords = new HashMap<>();

  protected Depot depot;

  /**
   * Slots are paired with policies by index, so slot i gets policies[i]. A null entry leaves that
   * slot at its default values.
   */
  public OrderFillSetModel(Session session, Long[] goodsIds) {

    if (logger.isTraceEnabled()) {
      logger.trace("OrderFillSetModel " + goodsIds);
    }

    // セッション
    this.session = session;

    OrderPolicy.OrderPolicyStore policyStore = session.getStore(OrderPolicy.class);

    // 商品IDからすべてのOrderPolicyを取得
    OrderPolicy[] policies = policyStore.findByGoodsIds(goodsIds);
    // 各商品に対応するスロットを作成
    this.slots = new OrderSlot[goodsIds.length];
    for (int i = 0; i < slots.length; i++) {
      Long goodsId = goodsIds[i];
      slots[i] = new OrderSlot(goodsId, policies[i]);
    }

    Depot.DepotStore depotStore = session.getStore(Depot.class);
    Depot[] depots = depotStore.listDisplayed();
    // With no displayed depot, depot stays null, and selectDepot must be called before any
    // display, show or min quantity access.
    if (depots.length > 0) selectDepot(depots[0]);
  }

  public Depot getDepot() {
    return depot;
  }

  /**
   * Makes the depot current and adds a FillRecord for each goods not yet mapped under it, seeded
   * from its stored DepotFill or from defaults when none exists. Reselecting a depot keeps the
   * existing in-memory values rather than reloading them.
   */
  public void selectDepot(Depot depot) {

    this.depot = depot;

    DepotFill.DepotFillStore fillStore = session.getStore(DepotFill.class);
    // 倉庫Fillをマップに

    Long[] goodsIds = new ArrayConverter<OrderSlot, Long>(Long.class) {
      @Override
      public Long convert(OrderSlot slot) {
        return slot.goodsId;
      }
    }.convertToArray(slots);

    Map<Long, DepotFill> records = fillStore.findGoodsMap(depot.f_id, goodsIds);
    for (Long goodsId : goodsIds) {
      Pair<Long, Long> key = new Pair<>(goodsId, depot.f_id);
      if (fillRecords.containsKey(key)) continue;
      fillRecords.put(key, new FillRecord(goodsId, depot, records.get(goodsId)));
    }
  }

  public int getSlotCount() {
    return slots.length;
  }

  public OrderSlot getSlot(int row) {
    return slots[row];
  }

  public void setAdequateStockAll(GsQuantity value) {
    for (OrderSlot slot : slots)
      slot.setAdequateStock(value);
  }

  /**
   * Uses the quantity per board when it is positive, else the quantity per case; goods with
   * neither positive are skipped. Example: board 0 and case 12 give 12; board 6 and case 12 give
   * 6.
   */
  public void fillAdequateStockByPack() {
    for (OrderSlot slot : slots) {
      Goods goods = slot.getGoods();
      int value = goods.gds_qty_per_board;
      if (value <= 0)
        value = goods.gds_qty_per_case;
      if (value > 0) {
        if (goods.gds_qty_per_board > 0)
          value = goods.gds_qty_per_board;
        slot.setAdequateStock(new GsQuantity(value));
      }
    }
  }

  public void setOrderPointAll(GsQuantity value) {
    for (OrderSlot slot : slots)
      slot.setOrderPoint(value);
  }

  /**
   * Example: adequate stock 10 and rate 35 give round(3.5) = 4. The clamp then keeps the result
   * between zero and the adequate stock, which matters for rates above 100.
   */
  public void setOrderPointByRate(int rate) {
    for (OrderSlot slot : slots) {
      // 百分率
      slot.setOrderPoint(new GsQuantity(Math.round(slot.getAdequateStock().getValue().doubleValue() * rate / 100)));
      // かつ、適正在庫数を超えてはならない
      slot.setOrderPoint(slot.getOrderPoint().clamp(GsQuantity.ZERO, slot.getAdequateStock()));
    }
  }

  public void setOrderUnitAll(GsQuantity value) {
    for (OrderSlot slot : slots)
      slot.setOrderUnit(value);
  }

  /**
   * Chooses the pack size the same way as fillAdequateStockByPack, and sets both the adequate
   * stock and the order unit to it.
   */
  public void fillOrderUnitByPack() {
    for (OrderSlot slot : slots) {
      Goods goods = slot.getGoods();
      int value = goods.gds_qty_per_board;
      if (value <= 0)
        value = goods.gds_qty_per_case;
      if (value > 0) {
        if (goods.gds_qty_per_board > 0)
          value = goods.gds_qty_per_board;
        slot.setAdequateStock(new GsQuantity(value));
        slot.setOrderUnit(new GsQuantity(value));
      }
    }
  }


  public void setDisplayAll(boolean value) {
    for (OrderSlot slot : slots)
      slot.setDisplay(value);
  }

  public void setShowQtyAll(GsQuantity value) {
    for (OrderSlot slot : slots)
      slot.setShowQty(value);
  }

  public void copyAdequateToShowQty() {
    for (OrderSlot slot : slots)
      slot.setShowQty(slot.getAdequateStock());
  }



  public void setMinQtyAll(GsQuantity value) {
    for (OrderSlot slot : slots)
      slot.setMinQty(value);
  }

  /**
   * Example: show quantity 8 and rate 30 give round(2.4) = 2, which is then clamped into the range
   * zero to show quantity.
   */
  public void setMinQtyByRate(int rate) {
    for (OrderSlot slot : slots) {
      // 百分率
      slot.setMinQty(new GsQuantity(Math.round(slot.getShowQty().getValue().doubleValue() * rate / 100)));
      // かつ、適正展示数を超えてはならない
      slot.setMinQty(slot.getMinQty().clamp(GsQuantity.ZERO, slot.getShowQty()));
    }
  }

  public void setMinQtyFromValue(GsQuantity value) {
    for (OrderSlot slot : slots)
      slot.setMinQtyBelowShow(value);
  }



  /**
   * Slot errors are checked before fill errors, and the first non-null message is returned. Fill
   * records of every depot selected so far are checked, not only the current one.
   */
  public String validate() {

    for (OrderSlot slot : slots) {
      String err = slot.validate();
      if (err != null)
        return err;
    }

    for (FillRecord fill : fillRecords.values()) {
      String err = fill.validate();
      if (err != null)
        return err;
    }

    return null;
  }

  /**
   * All writes run inside one transaction. A DbException from any record surfaces as a
   * RuntimeException, and rollback is called in the finally block.
   */
  public void write() {

    Transaction transaction = session.beginTransaction();
    try {

      for (OrderSlot slot : slots) {
        slot.write();
      }

      for (FillRecord fill : fillRecords.values()) {
        fill.write();
      }

      transaction.commit();

    } finally {
      transaction.rollback();
    }

  }

  /**
   * Holds one goods id's policy values in memory, starting from the stored policy or from the
   * defaults zero, zero and one. The display, show and min accessors delegate to the FillRecord
   * for the current depot.
   */
  public class OrderSlot {

    Long goodsId;

    OrderPolicy policy;

    private OrderSlot(Long goodsId, OrderPolicy policy) {
      this.goodsId = goodsId;
      this.policy = policy;
      if (policy != null) {
        orderPoint = policy.gop_order_point;
        adequateStock = policy.gop_adequate_stock;
        orderUnit = policy.gop_order_unit;
      }
    }

    public Goods getGoods() {
      return session.getRecord(goodsId);
    }


    public OrderPolicy getPolicy() {
      return policy;
    }

    // 適正在庫
    public GsQuantity adequateStock = GsQuantity.ZERO;

    public GsQuantity getAdequateStock() {
      return adequateStock;
    }

    public void setAdequateStock(GsQuantity value) {
      adequateStock = value;
    }

    // 発注点
    public GsQuantity orderPoint = GsQuantity.ZERO;

    public GsQuantity getOrderPoint() {
      return orderPoint;
    }

    public void setOrderPoint(GsQuantity value) {
      orderPoint = value;
    }

    // 発注単位
    public GsQuantity orderUnit = GsQuantity.ONE;

    public GsQuantity getOrderUnit() {
      return orderUnit;
    }

    public void setOrderUnit(GsQuantity value) {
      orderUnit = value;
    }

    /**
     * Looks up by the selected depot, so the same slot shows different fill values after
     * selectDepot.
     */
    private FillRecord getFillRecord() {
      return fillRecords.get(new Pair<>(goodsId, depot.f_id));
    }

    // 表示フラグ
    public boolean isDisplay() {
      return getFillRecord().display;
    }

    public void setDisplay(boolean value) {
      getFillRecord().display = value;
    }

    // 適正展示数
    public GsQuantity getShowQty() {
      return getFillRecord().showQty;
    }

    public void setShowQty(GsQuantity value) {
      getFillRecord().showQty = value;
    }

    // 補充点：適正展示数を超えてはいけない
    public GsQuantity getMinQty() {
      return getFillRecord().minQty;
    }

    public void setMinQty(GsQuantity value) {
      getFillRecord().minQty = value;
    }

    // 計算：適正展示数と補充点の差
    public GsQuantity getDisplayRange() {
      return getFillRecord().getDisplayRange();
    }

    // 補充点を適正展示数から指定値を引いた値に。負になる場合は０。
    public void setMinQtyBelowShow(GsQuantity value) {
      getFillRecord().setMinQtyBelowShow(value);
    }


    /**
     * Example: adequate stock 10 with order point 10 fails, while adequate stock 0 allows any
     * order point.
     */
    private String validate() {
      // 発注単位が０以下はアウト
      if (orderUnit.isNotPositive()) return "発注単位が０以下のものがあります";
      // 適正在庫が非０の場合は適正在庫以上の発注点はアウト
      if (adequateStock.isNonZero() && orderPoint.compareTo(adequateStock) >= 0) return "発注点が適正在庫数以上のものがあります";
      return null;
    }

    /**
     * A missing policy is created only when the values differ from adequate stock zero and order
     * unit one. An existing policy is deleted when the values return to that state; otherwise it
     * is updated unless the no-change check returns first.
     */
    private void write() {


      if (policy == null) {
        // 適正在庫が０で、発注単位が 1 の場合で、policyが無い場合は保存しない
        if (adequateStock.isZero() && orderUnit.isSame(GsQuantity.ONE)) {
          if (logger.isTraceEnabled()) logger.trace("record not needed");
          return;
        }
        // レコード新規
        OrderPolicy.OrderPolicyStore policyStore = session.getStore(OrderPolicy.class);
        this.policy = policyStore.newRecord();
        this.policy.gop_goods_id = goodsId;

      } else {

        // 値変更無し
        if (policy.gop_order_point == orderPoint &&
            policy.gop_adequate_stock == adequateStock &&
            policy.gop_order_unit == orderUnit) {
          if (logger.isTraceEnabled()) logger.trace("no value Changed");
          return;
        }
        // 適正在庫が０で、発注単位が 1 の場合は削除
        if (adequateStock.isZero() && orderUnit.isSame(GsQuantity.ONE)) {
          // レコード削除
          policy.delete(null);
          // Clearing the reference lets a later write create a fresh record instead of touching
          // the deleted one.
          policy = null;
          return;
        }
      }

      // レコード書き込み
      policy.gop_order_point = orderPoint;
      policy.gop_adequate_stock = adequateStock;
      policy.gop_order_unit = orderUnit;
      try {
        policy.write(null);
      } catch (DbException e) {
        throw new RuntimeException(e);
      }
    }


  }


  /**
   * Holds one goods' fill settings for one depot, copied from its DepotFill or from the defaults:
   * display true, show zero, min zero.
   */
  private class FillRecord {

    Long goodsId;

    Depot depot;

    DepotFill record;

    private FillRecord(Long goodsId, Depot depot, DepotFill record) {
      this.goodsId = goodsId;
      this.depot = depot;
      this.record = record;
      if (record != null) {
        this.minQty = record.dfl_min_qty;
        this.showQty = record.dfl_show_qty;
        this.display = record.dfl_display;
      }
    }

    // 表示フラグ
    private boolean display = true;

    // 適正展示数
    private GsQuantity showQty = GsQuantity.ZERO;

    // 補充点：適正展示数を超えてはいけない
    private GsQuantity minQty = GsQuantity.ZERO;

    // 計算：適正展示数と補充点の差
    private GsQuantity getDisplayRange() {
      return showQty.subtract(minQty);
    }

    // 補充点を適正展示数から指定値を引いた値に。負になる場合は０。
    private void setMinQtyBelowShow(GsQuantity value) {
      // Example: show 10 and value 3 give 7, while value 12 gives -2, which is raised to 0.
      minQty = showQty.subtract(value);
      if (minQty.isNegative()) minQty = GsQuantity.ZERO;
    }

    private String validate() {
      if (minQty.compareTo(showQty) > 0) return "「補充点＞適正展示数」となっている商品があります";
      return null;
    }

    /**
     * Display true with show quantity zero is treated as the default state: no record is created
     * for it, and an existing record is deleted.
     */
    private void write() {

      if (record == null) {
        // 表示かつ展示数０の場合は保存しない。
        if (display && showQty.isZero()) return;
        // レコード新規
        DepotFill.DepotFillStore store = session.getStore(DepotFill.class);
        this.record = store.newRecord();
        this.record.dfl_goods_id = goodsId;
        this.record.dfl_depot_id = depot.f_id;

      } else {

        // 表示かつ展示数０の場合は削除
        if (display && showQty.isZero()) {
          record.delete(null);
          record = null;
          return;
        }

        // 変化の無い場合は保存しない
        if (record.dfl_display == display &&
            record.dfl_min_qty.isSame(minQty) &&
            record.dfl_show_qty.isSame(showQty)) return;
      }

      // 書き込み
      record.dfl_display = display;
      record.dfl_min_qty = minQty;
      record.dfl_show_qty = showQty;
      try {
        record.write(null);
      } catch (DbException e) {
        throw new RuntimeException(e);
      }
    }

  }
}
