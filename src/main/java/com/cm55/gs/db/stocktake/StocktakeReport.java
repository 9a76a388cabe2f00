/*
 * Does its whole evaluation of one stocktake action in the constructor, writing any newly
 * invalidated rows back to the database. After that it holds only the results, which complete or
 * createNextAction then act on.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.inventory.InventoryMoveGenerator;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.ProgressTracker;

import java.util.HashSet;
import java.util.Set;

/**
 * 棚卸の一回の調査の結果。
 * <p>
 * 調査中（最初のデータの日時以降）にそのデポで入出庫のあった商品のデータは無効になる。無効なデータが
 * 無ければ{@link #complete}で棚卸を終え在庫を数えた数量にし、あれば{@link #createNextAction}で
 * それらの商品を次の調査の対象とする。
 */
public class StocktakeReport {

  private final StocktakeAction action;

  /** 無効なデータのある商品 */
  public final Set<Long> invalidGoods = new HashSet<>();

  /** 無効なデータのあるデポの数 */
  public int invalidDepotCount;

  public StocktakeReport(StocktakeAction action, ProgressTracker progress) {
    this.action = action;
    Session session = action.getSession();
    StocktakeData.StocktakeDataStore dataStore = session.getStore(StocktakeData.class);
    StocktakeData[] data = dataStore.findRecords(action.f_id);

    // 調査の開始日時
    ETimestamp start = null;
    for (StocktakeData d : data) {
      // The earliest count time among the rows is taken as the survey start; when there are no
      // rows, start stays null and no moves are queried.
      if (start == null || d.std_timestamp.compareTo(start) < 0) start = d.std_timestamp;
    }

    // 調査中に入出庫のあったデポ・商品（"デポID:商品ID"）
    Set<String> moved = new HashSet<>();
    if (start != null) {
      QueryResult qr = session.query(
          "select ivm_src_depot_id, ivm_dst_depot_id, ivm_goods_id from gs_inventory_move where ivm_timestamp>=?", start);
      try {
        while (qr.next()) {
          // Both the source depot and the destination depot are recorded, so a move in either
          // direction invalidates counts at that depot; for example, a move of goods 42 from depot
          // 3 to depot 7 adds "3:42" and "7:42".
          moved.add(qr.getObject(0) + ":" + qr.getObject(2));
          moved.add(qr.getObject(1) + ":" + qr.getObject(2));
        }
      } finally {
        qr.close();
      }
    }

    Depot.DepotStore depotStore = session.getStore(Depot.class);
    Set<Integer> invalidDepots = new HashSet<>();
    for (StocktakeData d : data) {
      Depot depot = depotStore.findByNumber(d.std_depot_no);
      // The key uses the depot's f_id rather than the depot number stored in the row, to match the
      // move table; a row whose depot number finds no Depot is never invalidated here.
      if (d.std_valid && d.std_goods_id != null && depot != null && moved.contains(depot.f_id + ":" + d.std_goods_id)) {
        d.std_valid = false;
        d.write(null);
      }
      // Collects invalid rows whether this pass marked them or they were already invalid.
      if (!d.std_valid && d.std_goods_id != null) {
        invalidGoods.add(d.std_goods_id);
        invalidDepots.add(d.std_depot_no);
      }
      if (progress != null) progress.reportActivity();
    }
    invalidDepotCount = invalidDepots.size();
  }

  /** 棚卸を終え、在庫を数えた数量にする。実行中の印（stt_executing）は外す */
  public void complete(ProgressTracker progress) {
    Stocktake stocktake = action.getStocktake();
    new InventoryMoveGenerator(stocktake).generate(progress);
    stocktake.stt_end_date = new EDate();
    stocktake.stt_executing = null;
    stocktake.write(null);
  }

  /** 無効な商品を調べ直す次の調査を作る */
  public StocktakeAction createNextAction() {
    StocktakeAction.StocktakeActionStore store = action.getSession().getStore(StocktakeAction.class);
    StocktakeAction next = store.newRecord();
    next.sta_stocktake_id = action.sta_stocktake_id;
    // The next action stays in the same stocktake and takes the number after this one.
    next.sta_number = action.sta_number + 1;
    next.write(null);
    return next;
  }
}
