/*
 * Compares the stock of each goods item between two dates and lists the goods whose stock changed,
 * with price differences net of recorded stock moves. load reads the inventory snapshot of each
 * date, then for the period between them reads the net inbound and outbound moves, the underflow
 * goods ids and the stocktake goods ids. It then calls rebuildSlots, which turns the set of
 * changed goods into GoodsSlot rows and narrows them by change kind, by whether moves explain the
 * change, and by the selected class tree nodes. Changing a date clears the loaded flag, so load
 * must run again. Changing the filter, the differing flag or the nodes only rebuilds the rows from
 * the cached maps, without any query. GoodsSlot is an inner class that reads the outer maps, and
 * getSummary and buildRatioModel add up its cached prices.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.InventoryLog;
import com.cm55.gs.db.inventory.InventoryLog.DayData;
import com.cm55.gs.db.inventory.InventoryLog.GoodsInv;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 在庫比較クラス。
 */
public class StockDiff {

  private static final Logger log = LogFactory2.getLogger(StockDiff.class);

  private Session session;

  /**
   * False until load finishes. While it is false, size is 0, getSlot returns null, getGoodsIds is
   * empty and getSummary is empty, whatever slots still holds.
   */
  private boolean loaded = false;

  /** 比較対象日付１ */
  private EDate fromDate = new EDate().addDays(-1);

  /** 比較対象日付２ */
  private EDate toDate = new EDate();

  /**
   * Maps goods id to the inventory record for fromDate. Its key set decides which goods count as
   * disappeared or continued.
   */
  private Map<Long, GoodsInv> fromGoods;

  /**
   * Maps goods id to the inventory record for toDate, or to the current stock when toDate is
   * today.
   */
  private Map<Long, GoodsInv> toGoods;

  /** 移動量 */
  private Map<Long, GsQuantity> movedQuantities;

  /** マイナス在庫 */
  private Set<Long> underflowGoodsIds;

  /** 棚卸 */
  private Set<Long> stocktakeGoodsIds;

  /**
   * Rows currently exposed, replaced by rebuildSlots. Each GoodsSlot computes its prices once,
   * when it is created.
   */
  private GoodsSlot[] slots;

  private ChangeFilter filter = ChangeFilter.ALL;

  /**
   * When true, only goods whose quantity change is not equal to their net move are kept.
   */
  private boolean onlyDiffering = true;

  /**
   * Class tree nodes that limit the rows. While this is null or empty, rebuildSlots produces no
   * rows at all.
   */
  private ClassTree.Node[] nodes;

  public StockDiff(Session s) {
    this.session = s;
  }

  public EDate getFromDate() {
    return fromDate;
  }

  /**
   * Rejects null and marks the data stale, so load must be called again before the rows reflect
   * the new date.
   */
  public void setFromDate(EDate v) {
    if (v == null) {
      throw new NullPointerException();
    }
    this.fromDate = v;
    this.loaded = false;
  }

  public EDate getToDate() {
    return toDate;
  }

  public void setToDate(EDate v) {
    if (v == null) {
      throw new NullPointerException();
    }
    this.toDate = v;
    this.loaded = false;
  }

  public ChangeFilter getFilter() {
    return filter;
  }

  /**
   * Rebuilds the rows from the already loaded maps, without any query. Once data is loaded the
   * filter must not be null, because rebuildSlots switches on it.
   */
  public void setFilter(ChangeFilter v) {
    this.filter = v;
    if (loaded) {
      rebuildSlots();
    }
  }

  public boolean isOnlyDiffering() {
    return onlyDiffering;
  }

  public void setOnlyDiffering(boolean v) {
    this.onlyDiffering = v;
    if (loaded) {
      rebuildSlots();
    }
  }

  public Node[] getNodes() {
    return nodes;
  }

  public void setNodes(Node val[]) {
    this.nodes = val;
    if (loaded) {
      rebuildSlots();
    }
  }

  /**
   * 項目数。
   */
  public int size() {
    if (!loaded) {
      return 0;
    }
    return slots.length;
  }

  /**
   * 列スロットを取得する。ロードされていなければnullである。
   */
  public GoodsSlot getSlot(int row) {
    if (!loaded) {
      return null;
    }
    // row must be in the range 0 to size()-1, or the array access throws.
    return slots[row];
  }

  /**
   * Linear scan of the current, already filtered rows. Returns -1 when nothing is loaded or when
   * the goods id was filtered out.
   */
  public int indexOf(Long goodsId) {
    int count = size();
    for (int i = 0; i < count; ++i) {
      if (slots[i].goodsId.equals(goodsId)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * すべての項目の商品IDを取得する。ロードされていなければ空配列である
   */
  public Long[] getGoodsIds() {
    if (!loaded) {
      return new Long[0];
    }

    // Ids come out in row order, so index i matches getSlot(i).
    return new ArrayConverter<GoodsSlot, Long>(Long.class) {
      @Override
      public Long convert(GoodsSlot slot) {
        return slot.goodsId;
      }
    }.convertToArray(slots);
  }

  /**
   * ロードする。
   */
  public void load(ProgressTracker progRoot) {
    // A null tracker is replaced by a local one, so the progress calls below need no null checks.
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }
    // Cleared first, so if any step below throws, the object stays unloaded and the accessors
    // report no rows.
    this.loaded = false;
    // Three child steps: the two snapshot reads and the final extraction.
    ProgressTracker progArray = progRoot.createChild(null, 3);

    InventoryLog.InventoryLogStore logStore = session.getStore(InventoryLog.class);
    // The dates must be strictly ascending; equal dates are rejected as well.
    if (fromDate.compareTo(toDate) >= 0) {
      throw new IllegalStateException("対象日１＜対象日２でなくてはいけません");
    }
    // 指定対象１日データ取得
    ProgressTracker counter = progArray.createChild("対象１データ取得", 1);
    InventoryLog fromLog = logStore.findByDate(fromDate);
    if (fromLog == null) {
      throw new IllegalStateException(fromDate + " の在庫記録が存在しません");
    }
    DayData fromData = fromLog.getDayData();
    fromGoods = fromData.goodsMap;
    counter.done();
    // 指定対象２日データ取得。
    ProgressTracker counter1 = progArray.createChild("対象２データ取得", 1);
    // When toDate is today, no day log is read. The store computes the current stock instead.
    if (toDate.equals(new EDate())) {
      // 本日の場合は現在庫にする
      toGoods = logStore.computeDayData().goodsMap; // 本日に関しては現在庫とする
    } else {
      // それ以外の日付は在庫記録にする
      InventoryLog toLog = logStore.findByDate(toDate);
      if (toLog == null) {
        throw new IllegalStateException(toDate + " の在庫記録が存在しません");
      }
      DayData toData = toLog.getDayData();
      toGoods = toData.goodsMap;
    }
    counter1.done();

    // The window runs from the start of the day after fromDate to the start of the day after
    // toDate. Moves on fromDate itself are therefore not counted, and all of toDate is covered.
    // SQL BETWEEN includes both ends.
    ETimestamp startTime = new ETimestamp(fromDate.addDays(1)); // 対象日翌日のスタート 00:00:00.000
    ETimestamp endTime = new ETimestamp(toDate.addDays(1)); // 対象日翌日のスタート 00:00:00.000
    if (log.isTraceEnabled()) {
      log.trace("start " + startTime + " end " + endTime);
    }

    // 対象期間の在庫移動
    {
      // The where clause keeps only rows with a null source or a null destination.
      QueryResult qr = session.query("select ivm_src_depot_id, ivm_dst_depot_id, ivm_goods_id, ivm_quantity from gs_inventory_move " + "where (ivm_timestamp between ? and ?) and (ivm_src_depot_id is null or ivm_dst_depot_id is null)", startTime, endTime);

      movedQuantities = new HashMap<>();
      try {
        while (qr.next()) {
          Long src = (Long) qr.getObject(0);
          Long dst = (Long) qr.getObject(1);
          Long goodsId = (Long) qr.getObject(2);
          GsQuantity moved = new GsQuantity(qr.getDecimal(3));

          // Each goods accumulates a signed net move, starting from zero. Example: a row with a
          // null source, destination 5 and quantity 3 adds 3. A later row with source 2, a null
          // destination and quantity 2 subtracts 2, leaving +1.
          GsQuantity quantity = movedQuantities.get(goodsId);
          if (quantity == null) {
            quantity = GsQuantity.ZERO;
          }
          // 移動の入出庫は、srcがnullならば入庫、dstがnullならば出庫である。
          // 双方がnullでない移動、すなわち庫内移動は調査していない。
          if (src != null) {
            // srcから移動している
            quantity = quantity.subtract(moved);
          }
          if (dst != null) {
            // dstに移動している
            quantity = quantity.add(moved);
          }
          movedQuantities.put(goodsId, quantity);
        }
      } finally {
        qr.close();
      }
    }

    // 対象日１の翌日から対象日２までに発生したtraceのマイナス在庫
    {
      underflowGoodsIds = new HashSet<Long>();
      // Collects goods with a nonzero underflow flow on traces dated from the day after fromDate
      // through toDate. This query takes plain dates, not the timestamps used by the other two
      // queries.
      QueryResult qr = session.query("select iuf_goods_id from gs_inv_underflow IUF left outer join gs_trace TRC on iuf_trace_id=TRC.f_id where (trc_date between ? and ?) and iuf_total_flow <> 0", fromDate.addDays(1), toDate);
      try {
        while (qr.next()) {
          underflowGoodsIds.add((Long) qr.getObject(0));
        }
      } finally {
        qr.close();
      }
    }
    // 棚卸し
    {
      // Goods with at least one valid stocktake in the same timestamp window. The grouping gives
      // one row per goods.
      stocktakeGoodsIds = session.querySet("select std_goods_id from gs_stocktake_data where (std_timestamp between ? and ?) and std_valid=1 " + "group by std_goods_id", startTime, endTime);
      // A null goods id, if the query returns one, is dropped from the set.
      stocktakeGoodsIds.remove(null);
    }

    // Must be set before rebuildSlots, which returns an empty array while loaded is false.
    loaded = true;
    ProgressTracker counter2 = progArray.createChild("抽出", 1);
    rebuildSlots();
    counter2.done();
    progRoot.done();
  }

  private void rebuildSlots() {
    // With no loaded data or no selected nodes, the result is an empty array rather than null, so
    // size and loops stay valid.
    if (!loaded || nodes == null || nodes.length == 0) {
      this.slots = new GoodsSlot[0];
      return;
    }

    {
      // Goods in the fromDate snapshot but not the toDate one count as disappeared, the reverse
      // count as appeared, and goods in both count as continued.
      Set<Long> disappearedSet = new HashSet<Long>(fromGoods.keySet());
      disappearedSet.removeAll(toGoods.keySet());
      Set<Long> appearedSet = new HashSet<Long>(toGoods.keySet());
      appearedSet.removeAll(fromGoods.keySet());
      Set<Long> continuedSet = new HashSet<Long>(fromGoods.keySet());
      continuedSet.retainAll(toGoods.keySet());
      // Iterates over a copy because entries are removed from continuedSet inside the loop.
      // Continued goods with equal quantities are dropped, so continued here means changed.
      for (Long goodsId : continuedSet.toArray(new Long[0])) {
        if (fromGoods.get(goodsId).quantity.isEqual(toGoods.get(goodsId).quantity)) {
          continuedSet.remove(goodsId);
        }
      }
      Set<Long> result = new HashSet<Long>();
      // 在庫フィルタ
      switch (filter) {
        case ALL:
          result.addAll(disappearedSet);
          result.addAll(appearedSet);
          result.addAll(continuedSet);
          break;
        case DECREASED:
          result.addAll(disappearedSet);
          for (Long goodsId : continuedSet) {
            if (fromGoods.get(goodsId).quantity.compareTo(toGoods.get(goodsId).quantity) > 0) {
              result.add(goodsId);
            }
          }
          break;
        case INCREASED:
          result.addAll(appearedSet);
          for (Long goodsId : continuedSet) {
            if (fromGoods.get(goodsId).quantity.compareTo(toGoods.get(goodsId).quantity) < 0) {
              result.add(goodsId);
            }
          }
          break;
        case DISAPPEAR:
          result.addAll(disappearedSet);
          break;
        case APPEAR:
          result.addAll(appearedSet);
          break;
        case DIFFER:
          result.addAll(continuedSet);
          break;
        default:
          assert false;
      }

      // スロットへの変換
      this.slots = new ArrayConverter<Long, GoodsSlot>(GoodsSlot.class) {
        public GoodsSlot convert(Long goodsId) {
          return new GoodsSlot(goodsId);
        }
      }.convertToArray(result.toArray(new Long[0]));
    }

    // 差異フィルタ
    if (true) {
      // Drops rows whose quantity change equals the net move. Example: from 10 to 13 with a net
      // move of +3 is explained and removed; with a move of +1 the row stays.
      if (onlyDiffering) {
        List<GoodsSlot> list = new ArrayList<GoodsSlot>();
        for (GoodsSlot slot : slots) {
          if (slot.isUnexplained()) {
            list.add(slot);
          }
        }
        slots = list.toArray(new GoodsSlot[0]);
      }
    }

    // 分類フィルタ
    if (true) {
      // Runs after the difference filter. It builds the union of the goods ids of all selected
      // nodes, and a row is kept if its goods belongs to any of them.
      Set<Long> nodeIds = new HashSet<Long>();
      for (Node node : nodes) {
        Collection<Long> goodsIds = node.getGoodsIds();
        nodeIds.addAll(goodsIds);
      }
      List<GoodsSlot> list = new ArrayList<GoodsSlot>();
      for (GoodsSlot slot : slots) {
        if (nodeIds.contains(slot.goodsId)) {
          list.add(slot);
        }
      }
      // 列スロット
      slots = list.toArray(new GoodsSlot[0]);
    }
  }

  public String getSummary() {
    if (!loaded) {
      return ""; // 未ロード
    }

    // Adds up each price field over the current rows and rounds only the totals. The shown figures
    // can therefore differ from a sum of individually rounded rows.
    StringBuilder buf = new StringBuilder();
    buf.append(slots.length + " 件");
    GsPrice diffBodyTotal = GsPrice.ZERO;
    GsPrice diffTaxTotal = GsPrice.ZERO;
    GsPrice diffCarfareTotal = GsPrice.ZERO;
    GsPrice purityBodyTotal = GsPrice.ZERO;
    GsPrice purityTaxTotal = GsPrice.ZERO;
    GsPrice purityCarfareTotal = GsPrice.ZERO;

    for (GoodsSlot slot : slots) {
      diffBodyTotal = diffBodyTotal.add(slot.bodyDiff);
      diffTaxTotal = diffTaxTotal.add(slot.taxDiff);
      diffCarfareTotal = diffCarfareTotal.add(slot.carfareDiff);
      purityBodyTotal = purityBodyTotal.add(slot.bodyPurity);
      purityTaxTotal = purityTaxTotal.add(slot.taxPurity);
      purityCarfareTotal = purityCarfareTotal.add(slot.carfarePurity);
    }

    buf.append("　　差額 ［ ");
    buf.append("本体価格：" + diffBodyTotal.rounded());
    buf.append("　税額：" + diffTaxTotal.rounded());
    buf.append("　運賃(込)：" + diffCarfareTotal.rounded() + " ］");

    buf.append("　　正味差額 ［ ");
    buf.append("本体価格：" + purityBodyTotal.rounded());
    buf.append("　税額：" + purityTaxTotal.rounded());
    buf.append("　運賃(込)：" + purityCarfareTotal.rounded() + " ］");

    return buf.toString();
  }

  // 在庫フィルタ
  public static enum ChangeFilter {
    /**
     * The switch in rebuildSlots decides which of the disappeared, appeared and changed continued
     * goods each constant keeps.
     */
    ALL("数量が異なるものすべて"),
    DECREASED("減少した商品のみ"), INCREASED("増加した商品のみ"), DISAPPEAR("消滅した商品のみ"), APPEAR("出現した商品のみ")
    , DIFFER("継続し、数量が異なるもの");

    public final String desc;

    ChangeFilter(String desc) {
      this.desc = desc;
    }

    /**
     * labels[i] is the desc of values()[i], so an index into labels maps back to a constant by its
     * ordinal.
     */
    public static final String[] labels = new ArrayConverter<ChangeFilter, String>(String.class) {
      @Override
      public String convert(ChangeFilter kind) {
        return kind.desc;
      }
    }.convertToArray(values());
  }

  public SampleChart<String, String> buildRatioModel() {
    // Returns null when there are no rows. It also returns null when the filter is ALL or DIFFER.
    if (size() == 0) {
      return null;
    }

    switch (filter) {
      case ALL:
      case DIFFER:
        // ALL、DIFFERは対応しない
        return null;
      case DECREASED:
      case INCREASED:
      case DISAPPEAR:
      case APPEAR:

        // ここまで来たら、可。
        Domain<String> domain = new Domain<String>("", new String[] { "" });
        // A single value series of net body differences. Each sample row is one child of a
        // selected node.
        SampleChart<String, String> model = new SampleChart<String, String>("差額比率", domain, new ValueDefs(new ValueDef("正味差額(本体)")));

        // Maps goods id to its current row, so each child's goods can be matched against the
        // filtered rows.
        Map<Long, GoodsSlot> slotMap = new HashMap<Long, GoodsSlot>();
        for (int i = size() - 1; i >= 0; --i) {
          GoodsSlot slot = getSlot(i);
          slotMap.put(slot.goodsId, slot);
        }
        System.out.println("" + slotMap.size());

        int sampleRow = 0;
        for (Node targetNode : nodes) {
          Node[] children = targetNode.getChildren();
          for (Node child : children) {
            // 商品IDのみ
            Set<Long> goodsIds = new HashSet<Long>(child.getGoodsIds());
            System.out.println(" ..." + goodsIds.size());
            // Keeps only goods present in the rows. Children with none are skipped and take no
            // sample row, so the row numbers stay contiguous.
            goodsIds.retainAll(slotMap.keySet());
            if (goodsIds.size() == 0) {
              continue;
            }
            model.setSample(sampleRow, child.getName());
            GsPrice purityTotal = GsPrice.ZERO;
            for (Long goodsId : goodsIds) {
              GoodsSlot slot = slotMap.get(goodsId);
              purityTotal = purityTotal.add(slot.getBodyPurity());
            }
            System.out.println("" + purityTotal);
            // The chart gets the absolute value of the rounded sum. Example: purities of -120 and
            // -30 sum to -150 and are charted as 150. A goods listed under two children is counted
            // in both.
            model.addValueByIndex(sampleRow, 0, Math.abs(purityTotal.rounded().getValue().doubleValue()));
            sampleRow++;
          }
        }
        return model;
    }
    return null;
  }

  /**
   * One row per goods. As a non-static inner class it reads the outer maps and session when
   * called, but its prices are fixed when it is constructed.
   */
  public class GoodsSlot {

    private Long goodsId;

    // 品物毎にキャッシュする数値
    private GsPrice bodyDiff, taxDiff, carfareDiff;
    private GsPrice bodyPurity, taxPurity, carfarePurity;

    private GoodsSlot(Long goodsId) {
      this.goodsId = goodsId;
      computePrices();
    }

    public Goods getGoods() {
      return (Goods) session.findGoods(this.goodsId);
    }

    /**
     * A goods missing from a snapshot counts as quantity zero. An appeared goods therefore has a
     * from quantity of 0, and a disappeared one a to quantity of 0.
     */
    public GsQuantity getFromQuantity() {
      GoodsInv goodsInv = fromGoods.get(goodsId);
      if (goodsInv != null) {
        return goodsInv.quantity;
      }
      return GsQuantity.ZERO;
    }

    public GsQuantity getToQuantity() {
      GoodsInv goodsInv = toGoods.get(goodsId);
      if (goodsInv != null) {
        return goodsInv.quantity;
      }
      return GsQuantity.ZERO;
    }

    public GsQuantity getDiffQuantity() {
      return getToQuantity().subtract(getFromQuantity());
    }

    /**
     * 移動
     */
    public GsQuantity getMovedQuantity() {
      GsQuantity value = movedQuantities.get(goodsId);
      if (value == null) {
        return GsQuantity.ZERO;
      }
      return value;
    }

    /**
     * 差異数量から移動数を減算する。
     */
    public GsQuantity getAdjustedQuantity() {
      // Example: from 10, to 13 and moved +2 gives 3 - 2 = 1, which the moves leave unexplained.
      return getDiffQuantity().subtract(getMovedQuantity());
    }

    public boolean isUnexplained() {
      return !getDiffQuantity().isEqual(getMovedQuantity()); // 差異数量が移動数で説明できない場合true
    }

    public boolean isUnderflow() {
      // The underflow and stocktake sets are replaced on each load. A slot therefore reports
      // against the most recent load.
      return underflowGoodsIds.contains(goodsId);
    }

    public boolean isStocktaken() {
      return stocktakeGoodsIds.contains(goodsId);
    }

    /**
     * The price difference is to minus from, with a missing side taken as zero. The average unit
     * price pools both snapshots: the summed prices divided by the summed quantities. The price of
     * the move is that average times the net move, and purity is the difference minus it. Example:
     * to body 600 at quantity 6 and from body 400 at quantity 4 give a diff of 200 and an average
     * of 1000/10 = 100. A move of +3 then gives 300, so purity is -100.
     */
    private void computePrices() {
      bodyDiff = GsPrice.ZERO;
      taxDiff = GsPrice.ZERO;
      carfareDiff = GsPrice.ZERO;

      GsPrice movedBody = GsPrice.ZERO;
      GsPrice movedTax = GsPrice.ZERO;
      GsPrice movedCarfare = GsPrice.ZERO;

      // 平均単価（移動分の価格の計算に使用）
      GsPrice averageBody = GsPrice.ZERO;
      GsPrice averageTax = GsPrice.ZERO;
      GsPrice averageCarfare = GsPrice.ZERO;
      GsQuantity averageQuantity = GsQuantity.ZERO;

      GoodsInv to = toGoods.get(goodsId);
      if (to != null) {
        bodyDiff = bodyDiff.add(to.bodyPrice);
        taxDiff = taxDiff.add(to.taxPrice);
        carfareDiff = carfareDiff.add(to.carfare);

        averageBody = averageBody.add(to.bodyPrice);
        averageTax = averageTax.add(to.taxPrice);
        averageCarfare = averageCarfare.add(to.carfare);
        averageQuantity = averageQuantity.add(to.quantity);
      }

      GoodsInv from = fromGoods.get(goodsId);
      if (from != null) {
        bodyDiff = bodyDiff.subtract(from.bodyPrice);
        taxDiff = taxDiff.subtract(from.taxPrice);
        carfareDiff = carfareDiff.subtract(from.carfare);

        averageBody = averageBody.add(from.bodyPrice);
        averageTax = averageTax.add(from.taxPrice);
        averageCarfare = averageCarfare.add(from.carfare);
        averageQuantity = averageQuantity.add(from.quantity);
      }

      averageBody = averageBody.divide(averageQuantity);
      averageTax = averageTax.divide(averageQuantity);
      averageCarfare = averageCarfare.divide(averageQuantity);

      // Without a recorded move, the moved prices stay zero and purity equals the plain
      // difference.
      GsQuantity movedQuantity = movedQuantities.get(goodsId);
      if (movedQuantity != null) {
        movedBody = movedBody.add(averageBody.multiply(movedQuantity));
        movedTax = movedTax.add(averageTax.multiply(movedQuantity));
        movedCarfare = movedCarfare.add(averageCarfare.multiply(movedQuantity));
      }

      bodyPurity = bodyDiff.subtract(movedBody);
      taxPurity = taxDiff.subtract(movedTax);
      carfarePurity = carfareDiff.subtract(movedCarfare);
    }

    public GsPrice getBodyPurity() {
      return bodyPurity;
    }
  }

}
