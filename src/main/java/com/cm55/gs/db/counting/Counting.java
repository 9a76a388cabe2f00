/*
 * Builds and reads per-goods sales totals in gs_sales_goods_detail_sum. CountingStore.sumForDay
 * aggregates the valid customer-trade lines of one counting date into DAY rows and records which
 * goods ids changed. sumRange then rebuilds a coarser range row for each goods by summing the rows
 * one range ordinal below. When change info is given, it limits the rebuild to those goods. The
 * read methods share one WHERE builder (range, date predicate, optional goods ids) and either
 * group by goods into a map or group by date into a per-unit array. Every query result goes
 * through valueOf, so every query lists its five sums in one fixed order.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品別詳細売上集計（日、月、年毎）。
 * <p>
 * 有効な顧客取引の明細を、集計日・商品ごとに集計する。金額は明細の単価×数量の合計。
 * 客数はその商品を含む取引の数（のべ客数）。
 */
@TableMapping(
    tableName = "gs_sales_goods_detail_sum",
    keyClass = Counting.CountingStore.class,
    description = "日毎・商品毎の売上詳細集計",
    indexColumns = {"0:sgd_date", "1:sgd_range", "2:sgd_goods_id"},
    sequenceName = "sgd")
public class Counting extends SumRecord {

  private static final Logger log = LogFactory2.getLogger(Counting.class);

  @Column(description = "日付。月集計時はその月の１日。年集計時は１月１日")
  public EDate sgd_date;

  // Holds SumRange.ordinal(); use getRange and setRange rather than the raw number.
  @Column(description = "集計範囲")
  public int sgd_range;

  @Column(refClass = Goods.class, description = "商品ID")
  public Long sgd_goods_id;

  @Column(description = "税込販売金額", type = Double.class)
  public GsPrice sgd_sales_price = GsPrice.ZERO;

  @Column(description = "原価(別)", type = Double.class)
  public GsPrice sgd_cost_price = GsPrice.ZERO;

  @Column(description = "粗利", type = Double.class)
  public GsPrice sgd_gross_profit = GsPrice.ZERO;

  @Column(description = "販売数量", type = Double.class)
  public GsQuantity sgd_quantity = GsQuantity.ZERO;

  // Counts distinct customer trades containing the goods. Range rows add these counts up, so a
  // customer who buys the goods on two days is counted twice.
  @Column(description = "のべ客数")
  public int sgd_customers;

  // Indexes SumRange.values() directly, so a stored number outside the enum's ordinals throws
  // ArrayIndexOutOfBoundsException.
  public SumRange getRange() { return SumRange.values()[sgd_range]; }
  public void setRange(SumRange range) { sgd_range = range.ordinal(); }

  /** 変更のあった商品 */
  static class CountingChangeInfo extends ChangeInfo<CountingChangeInfo> {
    /**
     * Goods ids whose DAY rows were removed or written; sumRange uses them to limit which goods it
     * rebuilds.
     */
    final Set<Long> goodsIds = new HashSet<>();
    @Override
    protected void merge(CountingChangeInfo x) {
      // Merging takes the union of both id sets, so a goods id seen on several days appears once.
      goodsIds.addAll(x.goodsIds);
    }
  }

  /**
   * 売上の集計値。粗利率は税抜販売金額（原価＋粗利）に対する粗利の百分率。
   */
  public static class SalesValue {
    public final GsPrice salesPriceInc;
    public final GsPrice costPrice;
    public final GsPrice grossProfit;
    public final GsQuantity quantity;
    public final int customers;

    public SalesValue(GsPrice salesPriceInc, GsPrice costPrice, GsPrice grossProfit, GsQuantity quantity, int customers) {
      this.salesPriceInc = salesPriceInc;
      this.costPrice = costPrice;
      this.grossProfit = grossProfit;
      this.quantity = quantity;
      this.customers = customers;
    }

    /** 粗利率(%)。税抜販売金額がゼロなら0 */
    public float getProfitRate() {
      // The tax-exclusive sales amount is rebuilt as cost plus gross profit. For example, cost 600
      // and profit 400 give a body of 1000 and a rate of 400*100/1000 = 40.0.
      GsPrice body = costPrice.add(grossProfit);
      // Returning early avoids dividing by zero when there were no sales, or when cost and profit
      // cancel out.
      if (body.isZero()) return 0;
      return (float)(grossProfit.doubleValue() * 100.0 / body.doubleValue());
    }

    @Override
    public String toString() {
      return "sales:" + salesPriceInc + ", cost:" + costPrice + ", profit:" + grossProfit + ", quantity:" + quantity + ", customers:" + customers;
    }
  }

  /** 日付別の売上集計値 */
  public static class SalesSumValue extends SalesValue {
    /**
     * Same value as salesPriceInc, exposed under a second name.
     */
    public final GsPrice salesPrice;
    public SalesSumValue(SalesValue v) {
      super(v.salesPriceInc, v.costPrice, v.grossProfit, v.quantity, v.customers);
      this.salesPrice = v.salesPriceInc;
    }
  }

  /** 期間の単位ごとの売上集計値 */
  public static class Sum extends SalesValue {
    public final GsPrice sales;
    public final GsPrice cost;
    public Sum(SalesValue v) {
      super(v.salesPriceInc, v.costPrice, v.grossProfit, v.quantity, v.customers);
      this.sales = v.salesPriceInc;
      this.cost = v.costPrice;
    }
  }

  // Shared zero totals that getSums puts into units with no rows.
  private static final SalesValue ZERO_VALUE = new SalesValue(GsPrice.ZERO, GsPrice.ZERO, GsPrice.ZERO, GsQuantity.ZERO, 0);

  /** 問い合わせ結果の1列目以降（販売金額、原価、粗利、数量、客数）から集計値を作る */
  private static SalesValue valueOf(QueryResult qr, int column) {
    // Reads five consecutive columns starting at column. customers falls back to 0 when its column
    // is null; the price and quantity columns go to their constructors as returned.
    return new SalesValue(
        new GsPrice(qr.getNumber(column)),
        new GsPrice(qr.getNumber(column + 1)),
        new GsPrice(qr.getNumber(column + 2)),
        new GsQuantity(qr.getNumber(column + 3)),
        qr.getNumber(column + 4) == null ? 0 : qr.getNumber(column + 4).intValue());
  }

  private static SalesValue plus(SalesValue a, SalesValue b) {
    // A null left side acts as an empty accumulator, so the first value for an array slot is taken
    // as is.
    if (a == null) return b;
    return new SalesValue(a.salesPriceInc.add(b.salesPriceInc), a.costPrice.add(b.costPrice),
        a.grossProfit.add(b.grossProfit), a.quantity.add(b.quantity), a.customers + b.customers);
  }

  // Column order matches valueOf: sales, cost, profit, quantity, customers.
  private static final String SUMS =
      "sum(sgd_sales_price),sum(sgd_cost_price),sum(sgd_gross_profit),sum(sgd_quantity),sum(sgd_customers)";

  // Writes and reads Counting rows; getDateFieldName and getRangeFieldName name this table's date
  // and range columns.
  public static class CountingStore extends SumMaker<Counting, CountingChangeInfo> {

    public CountingStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override public String getDateFieldName() { return "sgd_date"; }
    @Override public String getRangeFieldName() { return "sgd_range"; }

    /** すべての集計をやり直す */
    public void recalculate(ProgressTracker progress) {
      // Delegates the full rebuild to makeup inherited from SumMaker.
      makeup(progress);
    }

    @Override
    protected CountingChangeInfo sumForDay(ProgressTracker progRoot, EDate countingDate) {
      if (log.isTraceEnabled()) log.trace("sumForDay " + countingDate);
      // A throwaway tracker lets the loop call reportActivity and done without null checks.
      if (progRoot == null) progRoot = new ProgressTracker();
      CountingChangeInfo changeInfo = new CountingChangeInfo();

      // 削除する前の商品も、月・年の集計をやり直す対象とする
      changeInfo.goodsIds.addAll(session.queryIdSet(
          "select sgd_goods_id from gs_sales_goods_detail_sum where sgd_date=? and sgd_range=?",
          countingDate, SumRange.DAY.ordinal()));
      // The ids are read before deleteRange runs, so goods whose sales vanished for this date stay
      // in the change set and their month and year rows are still rebuilt.
      deleteRange(SumRange.DAY, countingDate);

      // buildCondition appends its date and time values to params in placeholder order, so params
      // must reach the query unchanged.
      List<Object> params = new ArrayList<>();
      WhereClause where = new WhereClause();
      where.add(countingDay.buildCondition(countingDate, "trc_date", "trc_time", params));
      where.add("ctd_valid=1");
      where.add("CTG.f_id is not null");
      // The outer joins keep trace rows without trades, and CTG.f_id is not null then drops them,
      // along with trades that have no goods lines. count(distinct CTD.f_id) counts each trade
      // once per goods, even when the trade has several lines of that goods. Columns 1 to 5 follow
      // the valueOf order.
      String sql =
          "select ctg_goods_id, sum(ctg_real_price*ctg_quantity), sum(ctg_cost_price*ctg_quantity), " +
          "sum(ctg_gross_profit*ctg_quantity), sum(ctg_quantity), count(distinct CTD.f_id)" +
          " from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=CTD.ctd_trace_id" +
          " left outer join gs_cust_trade_goods CTG on CTG.ctg_cust_trade_id=CTD.f_id" +
          where + " group by ctg_goods_id";
      QueryResult qr = session.query(sql, params.toArray());
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          SalesValue v = valueOf(qr, 1);
          Counting rec = newRecord();
          rec.sgd_date = countingDate;
          rec.setRange(SumRange.DAY);
          rec.sgd_goods_id = goodsId;
          rec.set(v);
          rec.insert(null);
          // Every goods id written for this date joins the change set alongside the ids collected
          // before deletion.
          changeInfo.goodsIds.add(goodsId);
          progRoot.reportActivity();
        }
      } finally {
        // Closing in finally releases the result even when an insert throws.
        qr.close();
      }
      progRoot.done();
      return changeInfo;
    }

    @Override
    protected void sumRange(ProgressTracker progRoot, SumRange range, EDate firstDate, EDate lastDate,
        CountingChangeInfo changeInfo) {
      // Same null-tracker substitution as in sumForDay.
      if (progRoot == null) progRoot = new ProgressTracker();
      Object[] goodsParam = null;
      WhereClause where = new WhereClause();
      where.add("sgd_range=?");
      where.add("sgd_date between ? and ?");
      // Without change info, deleteRange is called with no goods filter and the query below sums
      // every goods.
      if (changeInfo == null) {
        deleteRange(range, firstDate);
      } else {
        goodsParam = changeInfo.goodsIds.toArray(new Long[0]);
        // An empty change set is replaced by the single id 0, so the in ([) list always has one
        // element; then only goods id 0 matches the filter.
        if (goodsParam.length == 0) goodsParam = new Object[] { 0L };
        deleteRecords(range, firstDate, "sgd_goods_id in ([)", goodsParam);
        where.add("sgd_goods_id in ([)");
      }
      // Rows are read from the range one ordinal below the target, so each coarser row is the sum
      // of the finer rows dated firstDate to lastDate. The goods id array is passed as one
      // parameter for the in ([) placeholder.
      Object[] params = goodsParam == null ? new Object[] { range.ordinal() - 1, firstDate, lastDate }
          : new Object[] { range.ordinal() - 1, firstDate, lastDate, goodsParam };
      QueryResult qr = session.query(
          "select sgd_goods_id," + SUMS + " from gs_sales_goods_detail_sum" + where + " group by sgd_goods_id", params);
      try {
        while (qr.next()) {
          Counting rec = newRecord();
          // Each rebuilt row is dated firstDate, the first day of its unit.
          rec.sgd_date = firstDate;
          rec.setRange(range);
          rec.sgd_goods_id = (Long)qr.getObject(0);
          rec.set(valueOf(qr, 1));
          rec.insert(null);
          progRoot.reportActivity();
        }
      } finally {
        qr.close();
      }
      progRoot.done();
    }

    /**
     * 指定商品（nullならすべての商品）の期間の集計値を、期間の単位ごとの配列で返す。
     * 売上の無い単位はゼロ。
     */
    public Sum[] getSums(ProgressTracker progress, Set<Long> goodsIds, SumRange range, DateSpan span) {
      SalesValue[] values = sumByUnit(goodsIds, range, span);
      Sum[] sums = new Sum[values.length];
      // Units without rows get the zero totals instead of null, unlike sumByDate.
      for (int i = 0; i < sums.length; i++) sums[i] = new Sum(values[i] == null ? ZERO_VALUE : values[i]);
      if (progress != null) progress.done();
      return sums;
    }

    /** 一つの商品の期間の集計値を、期間の単位ごとの配列で返す */
    public Sum[] getSumsForGoods(Long goodsId, SumRange range, DateSpan span) {
      Set<Long> ids = new HashSet<>();
      ids.add(goodsId);
      // A null tracker is allowed because getSums only calls done on a non-null one.
      return getSums(null, ids, range, span);
    }

    /** 商品ごとの期間の合計値 */
    public Map<Long, Sum> getSumsByGoods(ProgressTracker progress, Set<Long> goodsIds, SumRange range, DateSpan span) {
      Map<Long, Sum> result = new HashMap<>();
      // sumGoods returns only goods that have rows, so goods without sales are absent from the map
      // rather than zero.
      for (Map.Entry<Long, SalesValue> e : sumGoods(goodsIds, range, span).entrySet()) {
        result.put(e.getKey(), new Sum(e.getValue()));
      }
      if (progress != null) progress.done();
      return result;
    }

    /** 一つの商品の集計範囲の集計値を、単位ごとの配列で返す。売上の無い単位はnull */
    public SalesSumValue[] sumByDate(Long goodsId, CountingSpan countingSpan) {
      Set<Long> ids = new HashSet<>();
      ids.add(goodsId);
      SalesValue[] values = sumByUnit(ids, countingSpan.getSumRange(), countingSpan.getDateSpan());
      SalesSumValue[] result = new SalesSumValue[values.length];
      // Slots with no rows stay null here.
      for (int i = 0; i < values.length; i++) if (values[i] != null) result[i] = new SalesSumValue(values[i]);
      return result;
    }

    /** 商品ごとの集計範囲の合計値。集計範囲がnullなら空 */
    public Map<Long, SalesValue> sumByGoods(Object root, Set<Long> goodsIds, CountingSpan countingSpan) {
      // A null span yields an empty map without querying.
      if (countingSpan == null) return new HashMap<>();
      return sumGoods(goodsIds, countingSpan.getSumRange(), countingSpan.getDateSpan());
    }

    private Map<Long, SalesValue> sumGoods(Set<Long> goodsIds, SumRange range, DateSpan span) {
      Map<Long, SalesValue> result = new HashMap<>();
      List<Object> params = new ArrayList<>();
      String where = where(goodsIds, range, span, params);
      QueryResult qr = session.query(
          "select sgd_goods_id," + SUMS + " from gs_sales_goods_detail_sum" + where + " group by sgd_goods_id",
          params.toArray());
      try {
        while (qr.next()) result.put((Long)qr.getObject(0), valueOf(qr, 1));
      } finally {
        qr.close();
      }
      return result;
    }

    private SalesValue[] sumByUnit(Set<Long> goodsIds, SumRange range, DateSpan span) {
      // The array has one slot for each index from 0 up to countUnits for the span's end date,
      // hence the plus one.
      SalesValue[] result = new SalesValue[SalesSumBase.countUnits(range, span, span.getEnd()) + 1];
      List<Object> params = new ArrayList<>();
      String where = where(goodsIds, range, span, params);
      QueryResult qr = session.query(
          "select sgd_date," + SUMS + " from gs_sales_goods_detail_sum" + where + " group by sgd_date",
          params.toArray());
      try {
        while (qr.next()) {
          // Rows are grouped by stored date, and each date is mapped to its unit index. Rows
          // falling outside the array are skipped, and rows landing in the same slot are added
          // together with plus.
          int index = SalesSumBase.countUnits(range, span, qr.getEDate(0));
          if (index < 0 || index >= result.length) continue;
          result[index] = plus(result[index], valueOf(qr, 1));
        }
      } finally {
        qr.close();
      }
      return result;
    }

    private String where(Set<Long> goodsIds, SumRange range, DateSpan span, List<Object> params) {
      WhereClause where = new WhereClause();
      where.add("sgd_range=?");
      // The range value is added before toSqlPredicate appends its own values, keeping params in
      // placeholder order.
      params.add(range.ordinal());
      where.add("sgd_date" + span.toSqlPredicate(params));
      if (goodsIds != null) {
        where.add("sgd_goods_id in ([)");
        Object[] ids = goodsIds.toArray(new Long[0]);
        // The id array is added as a single parameter, and an empty set becomes {0L} so the in ([)
        // list is never empty. A null set adds no goods filter at all.
        params.add(ids.length == 0 ? new Object[] { 0L } : ids);
      }
      return where.toString();
    }
  }

  // Copies all five totals into the record's columns before insert.
  private void set(SalesValue v) {
    sgd_sales_price = v.salesPriceInc;
    sgd_cost_price = v.costPrice;
    sgd_gross_profit = v.grossProfit;
    sgd_quantity = v.quantity;
    sgd_customers = v.customers;
  }
}
