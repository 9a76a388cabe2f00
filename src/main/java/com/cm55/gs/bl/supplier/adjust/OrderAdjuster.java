/*
 * Finds supplier order lines that are still processing and whose done quantity is below the adjust
 * quantity, and sets each line's adjust quantity to done plus batch plus chain quantity. The
 * supplier, days-back and only-adjustable setters each discard the loaded slots, and size, getSlot
 * and both adjust methods call loadSlots, which queries only while the array is null. adjustSlots
 * and adjustAll write changed lines inside one transaction, skip lines whose batch or done status
 * is FULL, recalculate the order group after each write, and reset at the end so later reads
 * reload.
 */
package com.cm55.gs.bl.supplier.adjust;

import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;

/**
 * 数量訂正処理をするためのデータ構造です。
 */
public class OrderAdjuster {

  private static final Logger log = LogFactory2.getLogger(OrderAdjuster.class);

  /**
   * DBセッション
   */
  private Session session;

  /**
   * 指定日付以前のトレースを抽出します。当日が0とし、int値で指定します。
   */
  private int daysBack;

  /**
   * 訂正可能なレコードのみ抽出する場合、true
   */
  private boolean onlyAdjustable;

  /**
   * 仕入先。nullの場合指定なし
   */
  private Supplier supplier;

  /**
   * スロット。レコード読み込み実行後に初めて作成されます。
   */
  private Slot[] slots;

  /**
   * コンストラクタ
   */
  public OrderAdjuster(Session session) {
    this.session = session;
  }

  public Supplier getSupplier() {
    return supplier;
  }

  public void setSupplier(Supplier value) {
    supplier = value;
    reset();
  }

  public int getDaysBack() {
    return daysBack;
  }

  public void setDaysBack(int value) {
    // Negative values are rejected; 0 means today, and loadSlots keeps orders traced on or before
    // today minus this many days.
    if (value < 0) {
      throw new IllegalArgumentException();
    }
    this.daysBack = value;
    reset();
  }

  public boolean isOnlyAdjustable() {
    return onlyAdjustable;
  }

  public void setOnlyAdjustable(boolean value) {
    onlyAdjustable = value;
    reset();
  }

  /**
   * スロット数を返します。
   */
  public int size() {
    // Passing null lets loadSlots create its own tracker that nothing else reads.
    loadSlots(null);
    return slots.length;
  }

  /**
   * 指定スロットを返す。
   */
  public Slot getSlot(int row) {
    loadSlots(null);
    return slots[row];
  }

  /**
   * リセットする。次回スロット配列へのアクセスで再取得がなされる。
   */
  public void reset() {
    slots = null;
  }

  /**
   * The indices are positions in the current slot array, as returned by getSlot; an index out of
   * range throws. Only the listed slots are processed, under the same rules as adjustAll.
   */
  public void adjustSlots(ProgressTracker info, int[] indices) {
    // スロット配列を整備
    loadSlots(null);
    if (info == null) {
      info = new ProgressTracker();
    }
    // 訂正する
    Transaction savePt = session.beginTransaction();
    try {
      ProgressTracker counter = info.createChild(null, indices.length);
      for (int i = 0; i < indices.length; i++) {
        Slot slot = slots[indices[i]];
        SuppOrderGoods orderGoods = slot.getOrderGoods();
        counter.inc();
        // 完納完了しているものについては、調整枚数の変更はやらない
        if (orderGoods.getBatchStatus() == CompletedType.FULL || orderGoods.getDoneStatus() == CompletedType.FULL) {
          continue;
        }
        if (log.isTraceEnabled()) {
          log.trace(orderGoods.getGoods().getLabel() + ", adjust:" + orderGoods.sog_adjust_qty + ", done:" + orderGoods.sog_done + ", buying:" + orderGoods.getBatchQty());
        }
        GsQuantity newAdjustQty = slot.computeAdjustQty();
        // The write and the group status recalculation happen only when the value changes, and
        // recalcStatus runs after the write.
        if (!orderGoods.sog_adjust_qty.isEqual(newAdjustQty)) {
          orderGoods.sog_adjust_qty = newAdjustQty;
          orderGoods.write(null);
          orderGoods.getOrderGroup().recalcStatus();
        }
      }
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    // Written lines may no longer meet the query's filters, so the slots are dropped and the next
    // access reloads.
    reset();
  }

  public void adjustAll(ProgressTracker info) {
    // スロット配列を整備
    loadSlots(null);
    if (info == null) {
      info = new ProgressTracker();
    }
    // 訂正する
    Transaction savePt = session.beginTransaction();
    try {
      ProgressTracker counter = info.createChild(null, slots.length);
      for (Slot slot: slots) {
        SuppOrderGoods orderGoods = slot.getOrderGoods();
        counter.inc();
        // 完納完了しているものについては、調整枚数の変更はやらない
        if (orderGoods.getBatchStatus() == CompletedType.FULL || orderGoods.getDoneStatus() == CompletedType.FULL) {
          continue;
        }
        if (log.isTraceEnabled()) {
          log.trace(orderGoods.getGoods().getLabel() + ", adjust:" + orderGoods.sog_adjust_qty + ", done:" + orderGoods.sog_done + ", buying:" + orderGoods.getBatchQty());
        }
        GsQuantity newAdjustQty = slot.computeAdjustQty();
        if (!orderGoods.sog_adjust_qty.isEqual(newAdjustQty)) {
          orderGoods.sog_adjust_qty = newAdjustQty;
          orderGoods.write(null);
          orderGoods.getOrderGroup().recalcStatus();
        }
      }
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    // Dropped so the next size or getSlot reflects the written quantities.
    reset();
  }

  /**
   * 注文商品のスロット。調整数量を計算する。
   */
  public static class Slot {
    private Session session;

    private SuppOrderGoods orderGoods;

    private Slot(SuppOrderGoods orderGoods) {
      this.orderGoods = orderGoods;
    }

    public SuppOrderGoods getOrderGoods() {
      return orderGoods;
    }

    /**
     * For example, done 3, batch 2 and chain 1 give 6; if the stored adjust quantity is 10,
     * needsAdjust returns true and adjusting lowers it to 6.
     */
    public GsQuantity computeAdjustQty() {
      return orderGoods.sog_done.add(orderGoods.getBatchQty()).add(orderGoods.getChainQty());
    }

    public boolean needsAdjust() {
      return !computeAdjustQty().isEqual(orderGoods.sog_adjust_qty);
    }
    

    /**
     * Uses the session that loadSlots sets right after creating each slot. Unlike the adjust
     * loops, this method does not check FULL status and does not reset the parent's slots.
     */
    public void applyAdjust() {
      Transaction savePt = session.beginTransaction();
      try {
        orderGoods.sog_adjust_qty = computeAdjustQty();
        orderGoods.write(null);
        orderGoods.getOrderGroup().recalcStatus();
        savePt.commit();
      } finally {
        savePt.rollback();
      }
    }
  }

  /**
   * スロット配列をロードする。
   */
  public void loadSlots(ProgressTracker progRoot) {
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }
    // もし全てのデータが取得済みなら、そのまま何もせず終了。
    if (slots != null) {
      progRoot.done();
      return;
    }
    // 読み込み進捗分類
    ProgressTracker progArray = progRoot.createChild(null, 2);
    // 読み込み
    if (log.isTraceEnabled()) {
      log.trace("getting records");
    }

    // 調整対象となるgoodsを取得
    EDate lastDate = new EDate().addDays(-daysBack);
    String sql = "select SOG.f_id from gs_supp_order_goods SOG " +
        "left outer join gs_supp_order SOR on sog_supp_order_id=SOR.f_id " +
        "left outer join gs_trace TRC on sor_trace_id=TRC.f_id " +
        "where sor_status=" + SupplierOrder.OrderStatus.PROCESSING.ordinal() + " and " +
        "trc_date<=? and sog_done < sog_adjust_qty";
    if (supplier != null) {
      // The query is narrowed to a supplier's orders only when one is set, while orders with a
      // return reason are always excluded.
      sql += " and sor_supplier_id=" + supplier.f_id;
    }
    sql += " and sor_return_reason_id is null ";
    sql += "order by sor_supplier_id, SOR.f_id, sog_sort_order";
    SuppOrderGoods.Store goodsStore = session.getStore(SuppOrderGoods.class);

    SuppOrderGoods[] recs = goodsStore.query(progArray.createChild("レコード読み込み", 1), sql, new Object[] { lastDate });
    // スロットを作成
    if (log.isTraceEnabled()) {
      log.trace("creating slots");
    }
    ArrayList<Slot> slotList = (new ArrayConverter<SuppOrderGoods,Slot>(Slot.class) {
      @Override
      public Slot convert(SuppOrderGoods orderGoods) {
        return new Slot(orderGoods);
      }
    }).convertToArrayList(recs);
    // 訂正可能なもののみの場合は、訂正不要なレコードを削除
    if (onlyAdjustable) {
      if (log.isTraceEnabled()) {
        log.trace("eliminating non adjustable");
      }
      ProgressTracker counter = progArray.createChild("補正可能チェック", slotList.size());
      // Iterating from the end keeps the indices of unvisited entries valid while entries are
      // removed.
      for (int i = slotList.size() - 1; i >= 0; i--) {
        counter.inc();
        // 調整数量が変わらないものは除外
        if (!slotList.get(i).needsAdjust()) {
          slotList.remove(i);
          continue;
        }
      }
      counter.done();
    }
    // スロット配列に変換
    this.slots = slotList.toArray(new Slot[0]);
    for (Slot slot: slots) {
      // Slots are created without a session, so it is attached here for applyAdjust.
      slot.session = session;
    }

    progRoot.done();
  }
}
