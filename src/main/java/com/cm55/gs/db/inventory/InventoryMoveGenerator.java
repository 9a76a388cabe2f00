/*
 * Turns a stocktake into inventory moves. It first gathers the valid counted quantities per depot
 * number and goods id. It then adds zero counts for target goods that are held in a covered depot
 * but were never counted. Each count is compared with the stored depot inventory, and an addition
 * or subtraction is queued for the difference. Actions are taken in ascending action number, so a
 * later action's count for a goods replaces an earlier one in the same depot. All moves are queued
 * and run together once the loop ends.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.InventoryMove.SubFromDepot;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 棚卸の結果から在庫移動を作る。
 * <p>
 * 棚卸の有効なデータを、デポ・商品ごとに数量を合計し（後の処理で数え直した商品はその処理の数量）、
 * デポ在庫との差を入庫(多い場合)または出庫(少ない場合)として記録する。これによりデポ在庫と総在庫が
 * 数えた数量になる。対象デポにあって対象の商品なのに数えられなかったものは、無いものとしてゼロにする。
 */
public class InventoryMoveGenerator {

  private final Stocktake stocktake;

  public InventoryMoveGenerator(Stocktake stocktake) {
    this.stocktake = stocktake;
  }

  public void generate(ProgressTracker progress) {
    // A null tracker is replaced, so the reportActivity and done calls below need no null checks.
    if (progress == null) progress = new ProgressTracker();
    Session session = stocktake.getSession();
    StocktakeData.StocktakeDataStore dataStore = session.getStore(StocktakeData.class);
    Depot.DepotStore depotStore = session.getStore(Depot.class);
    DepotInventory.DepotInventoryStore invStore = session.getStore(DepotInventory.class);

    // デポ番号・商品ID→数えた数量
    Map<Integer, Map<Long, GsQuantity>> counted = new HashMap<>();
    // Per depot number, holds the trace id of the input behind the last valid row read there. This
    // trace is passed to delivery moves for that depot.
    Map<Integer, Long> traceByDepot = new HashMap<>();
    StocktakeAction[] actions = stocktake.getActions();
    // Sorting by sta_number makes later actions overwrite earlier ones in the merge below.
    Arrays.sort(actions, (x, y) -> x.sta_number - y.sta_number);
    for (StocktakeAction action : actions) {
      // Quantities are summed within one action, so two rows of 3 and 2 for the same depot and
      // goods give 5.
      Map<Integer, Map<Long, GsQuantity>> round = new HashMap<>();
      for (StocktakeData data : dataStore.findRecords(action.f_id)) {
        if (!data.std_valid || data.std_goods_id == null) continue;
        round.computeIfAbsent(data.std_depot_no, n -> new HashMap<>())
            .merge(data.std_goods_id, data.std_quantity, GsQuantity::add);
        com.cm55.gs.db.stocktake.StocktakeInput input = session.findById(data.std_input_id);
        traceByDepot.put(data.std_depot_no, input == null ? null : input.sti_trace_id);
      }
      // putAll replaces per goods rather than adding. If action 1 counted 5 and action 2 counted 4
      // for the same pair, the result is 4. Goods counted only in action 1 keep their count.
      for (Map.Entry<Integer, Map<Long, GsQuantity>> d : round.entrySet())
        counted.computeIfAbsent(d.getKey(), n -> new HashMap<>()).putAll(d.getValue());
    }

    // 対象デポの、数えられなかった対象商品
    Stocktake.PartData part = stocktake.getPartData();
    // With no depot set on the stocktake, every depot is covered; otherwise only the stocktake's
    // own depot is.
    Depot[] depots = stocktake.stt_depot_id == null ? depotStore.getAllRecords(null) : new Depot[] { stocktake.getDepot() };
    for (Depot depot : depots) {
      Map<Long, GsQuantity> goods = counted.computeIfAbsent(depot.dpt_number, n -> new HashMap<>());
      for (DepotInventory inv : invStore.getRecordsWhere(null, "div_depot_id=?", depot.f_id)) {
        // Without part data, every stocked goods of the depot is a target. putIfAbsent keeps any
        // counted quantity and only fills in zero for goods left uncounted.
        if (part == null || part.targetGoods.contains(inv.div_goods_id)) goods.putIfAbsent(inv.div_goods_id, GsQuantity.ZERO);
      }
    }

    DelayedTrxQueue txs = new DelayedTrxQueue();
    for (Map.Entry<Integer, Map<Long, GsQuantity>> d : counted.entrySet()) {
      Depot depot = depotStore.findByNumber(d.getKey());
      // Depot numbers from stocktake data that match no depot are skipped.
      if (depot == null) continue;
      for (Map.Entry<Long, GsQuantity> g : d.getValue().entrySet()) {
        DepotInventory inv = invStore.findByDepotAndGoods(depot.f_id, g.getKey());
        GsQuantity current = inv == null ? GsQuantity.ZERO : inv.div_quantity;
        // Counted minus stored. A count of 7 against a stored 10 gives -3, queued as a delivery
        // subtraction of 3. A count of 12 gives +2, queued as a storage addition. An exact match
        // queues nothing.
        GsQuantity diff = g.getValue().subtract(current);
        if (diff.isPositive()) {
          txs.add(new AddToDepot(session, g.getKey(), diff, null, depot.f_id, MoveType.STORAGE));
        } else if (diff.isNegative()) {
          // Depots reached only through the zero-fill step have no entry in traceByDepot, so their
          // subtractions get a null trace.
          txs.add(new SubFromDepot(session, traceByDepot.get(d.getKey()), g.getKey(), diff.negate(), depot.f_id, MoveType.DELIVERY));
        }
        progress.reportActivity();
      }
    }
    txs.execute(session);
    progress.done();
  }
}
