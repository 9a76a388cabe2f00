/*
 * Builds per-hour sales totals. sumForDay reads one date's valid trades from the trace and trade
 * tables and writes one DAY row for each hour that had trades. sumRange rolls rows of the next
 * smaller range up into MONTH or YEAR rows, each dated the first date of its period. Both methods
 * call deleteRange for the range and date they are about to write, before anything is inserted.
 * The Info object passed between them carries no data in this class.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.value.GsPrice;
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
 * 時間帯別売上集計（日、月、年毎）。取引の時刻の時(0-23)ごとに、税込販売金額と客数を集計する。
 */
@TableMapping(
    tableName = "gs_sales_hour_sum",
    keyClass = SalesHourSum.SalesHourSumStore.class,
    description = "日毎・時間帯毎の売上集計",
    indexColumns = {"0:shs_date", "1:shs_range"},
    sequenceName = "shs")
public class SalesHourSum extends SumRecord {

  @Column(description = "日付。月集計時はその月の１日。年集計時は１月１日")
  public EDate shs_date;

  @Column(description = "集計範囲")
  public int shs_range;

  @Column(description = "時(0-23)")
  public int shs_hour;

  @Column(description = "税込販売金額", type = Double.class)
  public GsPrice shs_sales_price = GsPrice.ZERO;

  @Column(description = "客数")
  public int shs_customers;

  // getRange indexes values() with the stored ordinal, so a stored value outside 0 to 2 throws.
  // setRange stores the ordinal, for example 1 for MONTH.
  public SumRange getRange() { return SumRange.values()[shs_range]; }
  public void setRange(SumRange range) { shs_range = range.ordinal(); }

  static class Info extends SumInfo<Info> {}

  public static class SalesHourSumStore extends SumMaker<SalesHourSum, Info> {

    public SalesHourSumStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override public String getDateFieldName() { return "shs_date"; }
    @Override public String getRangeFieldName() { return "shs_range"; }

    @Override
    protected Info sumForDay(ProgressTracker progRoot, EDate countingDate) {
      // Runs before the query, with the same DAY range and date that the inserted rows carry.
      deleteRange(SumRange.DAY, countingDate);
      // buildCondition appends its bind values to params, so params.toArray() must be taken only
      // after the where clause is built, as the query call below does.
      List<Object> params = new ArrayList<>();
      WhereClause where = new WhereClause();
      where.add(countingDay.buildCondition(countingDate, "trc_date", "trc_time", params));
      where.add("ctd_valid=1");
      where.add("CTD.f_id is not null");
      // The "CTD.f_id is not null" condition keeps only trace rows that joined a trade. Grouping
      // by hour gives at most 24 rows, and an hour with no trades gives no row at all. count(*)
      // counts each joined trade as one customer.
      QueryResult qr = session.query(
          "select extract(hour from trc_time), sum(ctd_sales_price), count(*)" +
          " from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=CTD.ctd_trace_id" +
          where + " group by extract(hour from trc_time)", params.toArray());
      try {
        while (qr.next()) {
          SalesHourSum rec = newRecord();
          rec.shs_date = countingDate;
          rec.setRange(SumRange.DAY);
          rec.shs_hour = qr.getInt(0);
          rec.shs_sales_price = new GsPrice(qr.getNumber(1));
          rec.shs_customers = qr.getInt(2);
          rec.insert(null);
        }
      } finally {
        qr.close();
      }
      if (progRoot != null) progRoot.done();
      // Returns an empty Info; sumRange does not read it.
      return new Info();
    }

    @Override
    protected void sumRange(ProgressTracker progRoot, SumRange range, EDate firstDate, EDate lastDate, Info info) {
      deleteRange(range, firstDate);
      // range.ordinal() - 1 picks the range one step below. For MONTH (1) it sums DAY (0) rows
      // dated from firstDate to lastDate. For YEAR (2) it sums MONTH rows, which are dated on the
      // first days of months within the year.
      QueryResult qr = session.query(
          "select shs_hour, sum(shs_sales_price), sum(shs_customers) from gs_sales_hour_sum" +
          " where shs_range=" + (range.ordinal() - 1) + " and shs_date between ? and ? group by shs_hour",
          firstDate, lastDate);
      try {
        while (qr.next()) {
          SalesHourSum rec = newRecord();
          // Every rolled-up row is dated firstDate, so a March total is stored under March 1.
          rec.shs_date = firstDate;
          rec.setRange(range);
          rec.shs_hour = qr.getInt(0);
          rec.shs_sales_price = new GsPrice(qr.getNumber(1));
          rec.shs_customers = qr.getInt(2);
          rec.insert(null);
        }
      } finally {
        qr.close();
      }
      if (progRoot != null) progRoot.done();
    }
  }
}
