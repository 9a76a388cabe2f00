/*
 * Builds per-goods sales totals in gs_sales_goods_sum. sumForDay aggregates the valid
 * customer-trade lines of one counting date into DAY rows. sumRange rebuilds a coarser range by
 * summing the goods rows one range ordinal below. Both pass their query to insertRows, which maps
 * the columns in a fixed order and closes the result. No changed-goods tracking is done: sumForDay
 * returns an empty Info, and sumRange calls deleteRange without a goods filter and sums every
 * goods.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品別売上集計（日、月、年毎）。商品ごとの税込販売金額、原価、粗利、のべ客数。
 */
@TableMapping(
    tableName = "gs_sales_goods_sum",
    keyClass = SalesGoodsSum.SalesGoodsSumStore.class,
    description = "日毎・商品毎の売上集計",
    indexColumns = {"0:sgs_date", "1:sgs_range", "2:sgs_goods_id"},
    sequenceName = "sgs")
public class SalesGoodsSum extends SumRecord {

  @Column(description = "日付。月集計時はその月の１日。年集計時は１月１日")
  public EDate sgs_date;

  @Column(description = "集計範囲")
  public int sgs_range;

  @Column(refClass = Goods.class, description = "商品ID")
  public Long sgs_goods_id;

  @Column(description = "税込販売金額", type = Double.class)
  public GsPrice sgs_sales_price = GsPrice.ZERO;

  @Column(description = "原価(別)", type = Double.class)
  public GsPrice sgs_cost_price = GsPrice.ZERO;

  @Column(description = "粗利", type = Double.class)
  public GsPrice sgs_gross_profit = GsPrice.ZERO;

  @Column(description = "のべ客数")
  public int sgs_customers;

  @Column(description = "販売数量", type = Double.class)
  public GsQuantity sgs_quantity = GsQuantity.ZERO;

  public SumRange getRange() { return SumRange.values()[sgs_range]; }
  public void setRange(SumRange range) { sgs_range = range.ordinal(); }

  static class Info extends SumInfo<Info> {}

  public static class SalesGoodsSumStore extends SumMaker<SalesGoodsSum, Info> {

    public SalesGoodsSumStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override public String getDateFieldName() { return "sgs_date"; }
    @Override public String getRangeFieldName() { return "sgs_range"; }

    @Override
    protected Info sumForDay(ProgressTracker progRoot, EDate countingDate) {
      // The date's existing DAY rows are removed first, so rerunning a date replaces its rows
      // instead of adding to them.
      deleteRange(SumRange.DAY, countingDate);
      List<Object> params = new ArrayList<>();
      WhereClause where = new WhereClause();
      where.add(countingDay.buildCondition(countingDate, "trc_date", "trc_time", params));
      where.add("ctd_valid=1");
      where.add("CTG.f_id is not null");
      // The column order here is goods id, sales, cost, profit, customers, quantity, unlike
      // Counting, and insertRows reads exactly this order. count(distinct CTD.f_id) counts each
      // trade once per goods.
      insertRows(SumRange.DAY, countingDate, session.query(
          "select ctg_goods_id, sum(ctg_real_price*ctg_quantity), sum(ctg_cost_price*ctg_quantity)," +
          " sum(ctg_gross_profit*ctg_quantity), count(distinct CTD.f_id), sum(ctg_quantity)" +
          " from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=CTD.ctd_trace_id" +
          " left outer join gs_cust_trade_goods CTG on CTG.ctg_cust_trade_id=CTD.f_id" +
          where + " group by ctg_goods_id", params.toArray()));
      // done is called only when a tracker is given.
      if (progRoot != null) progRoot.done();
      return new Info();
    }

    @Override
    protected void sumRange(ProgressTracker progRoot, SumRange range, EDate firstDate, EDate lastDate, Info info) {
      deleteRange(range, firstDate);
      // The range ordinal minus one is written into the SQL text, so each row is summed from the
      // next finer range between firstDate and lastDate.
      insertRows(range, firstDate, session.query(
          "select sgs_goods_id, sum(sgs_sales_price), sum(sgs_cost_price), sum(sgs_gross_profit), sum(sgs_customers)," +
          " sum(sgs_quantity)" +
          " from gs_sales_goods_sum where sgs_range=" + (range.ordinal() - 1) +
          " and sgs_date between ? and ? group by sgs_goods_id", firstDate, lastDate));
      if (progRoot != null) progRoot.done();
    }

    /** 商品ID、販売金額、原価、粗利、客数、販売数量の行からレコードを作成する */
    private void insertRows(SumRange range, EDate date, QueryResult qr) {
      try {
        while (qr.next()) {
          SalesGoodsSum rec = newRecord();
          rec.sgs_date = date;
          rec.setRange(range);
          rec.sgs_goods_id = (Long)qr.getObject(0);
          rec.sgs_sales_price = new GsPrice(qr.getNumber(1));
          rec.sgs_cost_price = new GsPrice(qr.getNumber(2));
          rec.sgs_gross_profit = new GsPrice(qr.getNumber(3));
          // Customers are read with getInt from column 4 and quantity from column 5, matching both
          // queries.
          rec.sgs_customers = qr.getInt(4);
          rec.sgs_quantity = new GsQuantity(qr.getNumber(5));
          rec.insert(null);
        }
      } finally {
        // The result is closed even if an insert fails.
        qr.close();
      }
    }
  }
}
