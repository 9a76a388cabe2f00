/*
 * Editing model for an incoming-goods screen that shows the slots of a SupplierArrival as table
 * rows. Every query and edit goes to the wrapped arrival, which owns the slots, the quantity
 * allocation and the saving. This class only supplies default quantities, drops additions that are
 * not positive and wraps the hold description in a confirmation question. The nested subclasses
 * pass a different arrival variant through the protected constructor and share the rest of the
 * API.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.bl.supplier.adjust.SupplierArrival;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressTracker;

/**
 * 入荷編集画面のモデル。入荷スロット（SupplierArrival）を行として見せる。
 */
public class IncomingModel {

  /**
   * The arrival behind every row, fixed for the model's lifetime, so rows read through getRow
   * always reflect its current slots.
   */
  protected final SupplierArrival arrival;

  protected IncomingModel(SupplierArrival arrival) {
    this.arrival = arrival;
  }

  /**
   * 仕入先を指定した入荷
   * @param progRoot 進捗。nullでもよい
   */
  public IncomingModel(ProgressTracker progRoot, Session session, Supplier supplier) {
    this(new SupplierArrival(progRoot, session, supplier));
  }

  /** 仕入先を指定した空の入荷 */
  public IncomingModel(Session session, Supplier supplier) {
    this(null, session, supplier);
  }

  /** 仕入先。複数仕入先の入荷ではnull */
  public Supplier getSupplier() {
    return arrival.getDefaultSupplier();
  }

  public int getRowCount() {
    return arrival.getSlotCount();
  }

  public IncomingRow.RowInfo getRow(int row) {
    // A new RowInfo wraps the slot on each call and holds the slot itself, so edits made through
    // it change the arrival directly.
    return new IncomingRow.RowInfo(arrival.getSlot(row));
  }

  /** 商品追加時の入荷数量。未配送情報が一つだけならその残数、それ以外はゼロ */
  public GsQuantity getDefaultQuantity(Supplier supplier, Goods goods) {
    return arrival.getProperQuantity(supplier, goods);
  }

  /**
   * 商品を追加する。数量は未配送情報に割り当てられ、残りは保留行となる。
   * @param supplier 仕入先。nullならこのモデルの仕入先
   * @param quantity 数量。nullならgetDefaultQuantityの数量
   */
  public void addGoods(Supplier supplier, Goods goods, GsQuantity quantity, boolean registered) {
    if (quantity == null) quantity = arrival.getProperQuantity(supplier, goods);
    // Zero or negative quantities add nothing, and that includes a default that comes out as zero.
    if (!quantity.isPositive()) return;
    arrival.addQuantity(supplier, goods, quantity, registered);
  }

  public void delete(int row) {
    arrival.delete(row);
  }

  /** 保存前の確認メッセージ。受入も新規保留も無ければnull */
  public String getHoldWarning() {
    String pending = arrival.describePending();
    if (pending == null) return null;
    // The question is appended to the arrival's description, so a null description means no
    // confirmation is needed.
    return pending + "\nよろしいですか？";
  }

  /**
   * 入荷を記録し、振分の遅延トランザクションを返す。記録するものが無ければnull
   */
  public DelayedTrxQueue buildTransactions(Trace trace) {
    return arrival.save(trace);
  }

  /** 仕入済で未入荷のサービス商品をすべて入荷する */
  public static class ServiceModel extends IncomingModel {
    public ServiceModel(ProgressTracker progRoot, Session session) {
      super(new SupplierArrival.ServiceArrival(progRoot, session));
    }
  }

  /** 保留中の入荷を読み込み、未配送情報に割り当てる */
  public static class SuspendedModel extends IncomingModel {
    public SuspendedModel(ProgressTracker progRoot, Session session) {
      super(new SupplierArrival.SuspendedArrival(progRoot, session));
    }
  }
}
