/*
 * Collects the divisions of one incoming quantity for one goods item. The undivided amount is
 * recomputed from the current divisions whenever it is asked for. getDivisionInfo turns the
 * divisions that have a positive quantity into the DivisionInfo stored with the record. New
 * ordinary-stock divisions use the set's default depot.
 */
package com.cm55.gs.bl.supplier.incoming.division;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionInfo;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;

/**
 * 一つの入荷数量の振分の集まり。振分の数量の合計が入荷数量に満たない分は未振分となる。
 */
public class IncomingDivisionSet {

  protected final Session session;
  protected final Goods goods;
  protected final GsQuantity totalQuantity;
  /** 振分追加時のデポ */
  protected final Long defaultDepotId;
  protected final ArrayList<IncomingDivision> divisions = new ArrayList<>();

  public IncomingDivisionSet(Session session, Goods goods, GsQuantity totalQuantity, Long defaultDepotId) {
    this.session = session;
    this.goods = goods;
    this.totalQuantity = totalQuantity;
    this.defaultDepotId = defaultDepotId;
  }

  public Goods getGoods() {
    return goods;
  }

  public GsQuantity getTotalQuantity() {
    return totalQuantity;
  }

  public int size() {
    return divisions.size();
  }

  public IncomingDivision get(int index) {
    return divisions.get(index);
  }

  public void remove(int index) {
    divisions.remove(index);
  }

  /** 振分の追加 */
  protected void add(IncomingDivision division) {
    divisions.add(division);
  }

  /** 未振分数量 */
  public GsQuantity getUndividedQuantity() {
    // Example: a total of 10 with divisions of 4 and 3 leaves 3 undivided.
    GsQuantity rest = totalQuantity;
    for (IncomingDivision division: divisions) rest = rest.subtract(division.getQuantity());
    return rest;
  }

  /**
   * 通常在庫への振分を追加する。
   * @return 追加された振分の位置。数量が正でなければ追加せず-1
   */
  public int addDivision(GsQuantity quantity) {
    // Returns -1 so the caller can tell that nothing was added; on success add has appended the
    // division, so its index is the last position.
    if (!quantity.isPositive()) return -1;
    add(new DefaultDivision(session, goods, quantity, defaultDepotId));
    return divisions.size() - 1;
  }

  /** 入荷記録に格納する振分情報 */
  public DivisionInfo getDivisionInfo() {
    DivisionInfo info = new DivisionInfo();
    for (IncomingDivision division: divisions) {
      // Divisions whose quantity is zero or negative are left out of the stored info.
      if (division.getQuantity().isPositive()) info.addSlot(division.toSlot());
    }
    return info;
  }
}
