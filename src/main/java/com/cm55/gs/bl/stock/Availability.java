/*
 * Tracks, per goods and per depot, how many units can still be shipped while shipments are being
 * entered. A goods' depot inventory is read from gs_depot_inventory the first time that goods is
 * touched and is then cached in byGoods. allocate and release adjust only those cached quantities
 * and write nothing back. Later queries therefore see database values minus what this instance has
 * allocated.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 出庫入力中の、商品ごと・デポごとの出庫可能数。デポ在庫（gs_depot_inventory）から、入力中の行で
 * 押さえた数を差し引いて保持する。
 */
public class Availability {

  /** 一つのデポの出庫可能数 */
  public static class DepotAvail {
    private final Depot depot;
    private GsQuantity quantity;
    DepotAvail(Depot depot, GsQuantity quantity) {
      this.depot = depot;
      this.quantity = quantity;
    }
    public Depot getDepot() {
      return depot;
    }
    public GsQuantity getQuantity() {
      return quantity;
    }
    @Override public String toString() {
      return depot.dpt_name + ":" + quantity;
    }
  }

  private final Session session;
  /**
   * Goods id → (depot id → availability). Entries are never removed, so each goods is read from
   * the database at most once per instance.
   */
  private final Map<Long, Map<Long, DepotAvail>> byGoods = new HashMap<>();

  public Availability(Session session) {
    this.session = session;
  }

  private Map<Long, DepotAvail> depotsOf(Long goodsId) {
    Map<Long, DepotAvail> depots = byGoods.get(goodsId);
    if (depots != null) return depots;
    // LinkedHashMap keeps the depot-id order from the query, and getDepotAvails and dump follow
    // it. Depots added later by avail go at the end.
    depots = new LinkedHashMap<>();
    QueryResult qr = session.query(
        "select div_depot_id, div_quantity from gs_depot_inventory where div_goods_id=? order by div_depot_id", goodsId);
    try {
      while (qr.next()) {
        Long depotId = (Long)qr.getObject(0);
        Number quantity = (Number)qr.getObject(1);
        // A null quantity column counts as zero.
        depots.put(depotId, new DepotAvail(session.getRecord(depotId),
            quantity == null? GsQuantity.ZERO:new GsQuantity(quantity)));
      }
    } finally {
      // Closed in finally, so the result is released even if reading a row fails.
      qr.close();
    }
    byGoods.put(goodsId, depots);
    return depots;
  }

  private DepotAvail avail(Long goodsId, Long depotId) {
    Map<Long, DepotAvail> depots = depotsOf(goodsId);
    DepotAvail avail = depots.get(depotId);
    // A depot with no inventory row gets a zero entry, so allocating 2 there gives -2.
    if (avail == null) {
      avail = new DepotAvail(session.getRecord(depotId), GsQuantity.ZERO);
      depots.put(depotId, avail);
    }
    return avail;
  }

  /** 出庫する数を押さえる */
  public void allocate(Long goodsId, Long depotId, GsQuantity quantity) {
    DepotAvail avail = avail(goodsId, depotId);
    // There is no lower bound. With 5 available, allocating 3 leaves 2 and allocating 7 leaves -2.
    // Releasing the same amount restores it.
    avail.quantity = avail.quantity.subtract(quantity);
  }

  /** 押さえた数を戻す */
  public void release(Long goodsId, Long depotId, GsQuantity quantity) {
    DepotAvail avail = avail(goodsId, depotId);
    avail.quantity = avail.quantity.add(quantity);
  }

  /** 指定デポの出庫可能数 */
  public GsQuantity getAvailable(Long goodsId, Long depotId) {
    // Unlike avail, this does not add a missing depot; a missing depot reads as zero.
    DepotAvail avail = depotsOf(goodsId).get(depotId);
    return avail == null? GsQuantity.ZERO:avail.quantity;
  }

  /** 保持している出庫可能数をトレースに出す */
  public void dump(String indent, Logger log) {
    for (Map.Entry<Long, Map<Long, DepotAvail>> e: byGoods.entrySet()) {
      log.trace(indent + "goods " + e.getKey() + ": " + e.getValue().values());
    }
  }

  /** 出庫可能数が正のデポ */
  public DepotAvail[] getDepotAvails(Long goodsId) {
    List<DepotAvail> list = new ArrayList<>();
    for (DepotAvail avail: depotsOf(goodsId).values()) {
      // Zero and negative amounts are left out.
      if (avail.quantity.isPositive()) list.add(avail);
    }
    return list.toArray(new DepotAvail[0]);
  }

  /** これまでに調べた商品のどれかに出庫可能数があるか */
  public boolean hasAvailability() {
    // Only goods already loaded by depotsOf are checked.
    for (Map<Long, DepotAvail> depots: byGoods.values()) {
      for (DepotAvail avail: depots.values()) {
        if (avail.quantity.isPositive()) return true;
      }
    }
    return false;
  }
}
