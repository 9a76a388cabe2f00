/*
 * Builds per-weekday sales totals. sumForDay writes at most one DAY row per date, tagged with that
 * date's weekday. sumRange merges rows of the range below into MONTH or YEAR rows grouped by
 * weekday and dated the period's first date, so each period gets up to seven rows. Both methods
 * call deleteRange for the range and date they write before inserting. The Info passed along
 * carries no data here.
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
 * 曜日別売上集計（日、月、年毎）。集計日の曜日(日曜日が0)ごとに、税込販売金額と客数を集計する。
 */
@TableMapping(
    tableName = "gs_sales_youbi_sum",
    keyClass = SalesWeekdaySum.SalesWeekdaySumStore.class,
    description = "日毎・曜日毎の売上集計",
    indexColumns = {"0:sys_date", "1:sys_range"},
    sequenceName = "sys")
public class SalesWeekdaySum extends SumRecord {

  @Column(description = "日付。月集計時はその月の１日。年集計時は１月１日")
  public EDate sys_date;

  @Column(description = "集計範囲")
  public int sys_range;

  @Column(description = "曜日。日曜日が0")
  public int sys_youbi;

  @Column(description = "税込販売金額", type = Double.class)
  public GsPrice sys_sales_price = GsPrice.ZERO;

  @Column(description = "客数")
  public int sys_customers;

  public SumRange getRange() { return SumRange.values()[sys_range]; }
  public void setRange(SumRange range) { sys_range = range.ordinal(); }

  static class Info extends SumInfo<Info> {}

  public static class SalesWeekdaySumStore extends SumMaker<SalesWeekdaySum, Info> {

    public SalesWeekdaySumStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override public String getDateFieldName() { return "sys_date"; }
    @Override public String getRangeFieldName() { return "sys_range"; }

    @Override
    protected Info sumForDay(ProgressTracker progRoot, EDate countingDate) {
      deleteRange(SumRange.DAY, countingDate);
      List<Object> params = new ArrayList<>();
      WhereClause where = new WhereClause();
      where.add(countingDay.buildCondition(countingDate, "trc_date", "trc_time", params));
      where.add("ctd_valid=1");
      where.add("CTD.f_id is not null");
      // With no group by, this aggregate always returns exactly one row, even when no trade
      // matches. In that case the count is 0 and the sum is null.
      QueryResult qr = session.query(
          "select sum(ctd_sales_price), count(*)" +
          " from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=CTD.ctd_trace_id" + where,
          params.toArray());
      try {
        // The count check skips days without trades. No zero row is written, and the null sum is
        // never converted into a price.
        if (qr.next() && qr.getInt(1) > 0) {
          SalesWeekdaySum rec = newRecord();
          rec.sys_date = countingDate;
          rec.setRange(SumRange.DAY);
          // The weekday comes from the date, not from the query; the column's own description
          // gives Sunday as 0.
          rec.sys_youbi = countingDate.getDayOfWeek();
          rec.sys_sales_price = new GsPrice(qr.getNumber(0));
          rec.sys_customers = qr.getInt(1);
          rec.insert(null);
        }
      } finally {
        qr.close();
      }
      if (progRoot != null) progRoot.done();
      return new Info();
    }

    @Override
    protected void sumRange(ProgressTracker progRoot, SumRange range, EDate firstDate, EDate lastDate, Info info) {
      deleteRange(range, firstDate);
      // range.ordinal() - 1 reads the range one step below. For MONTH, the month's DAY rows are
      // grouped by weekday, so the four or five Monday rows of a month sum into one row with that
      // weekday.
      QueryResult qr = session.query(
          "select sys_youbi, sum(sys_sales_price), sum(sys_customers) from gs_sales_youbi_sum" +
          " where sys_range=" + (range.ordinal() - 1) + " and sys_date between ? and ? group by sys_youbi",
          firstDate, lastDate);
      try {
        while (qr.next()) {
          SalesWeekdaySum rec = newRecord();
          // Rolled-up rows are dated firstDate, the first day of the month or year.
          rec.sys_date = firstDate;
          rec.setRange(range);
          rec.sys_youbi = qr.getInt(0);
          rec.sys_sales_price = new GsPrice(qr.getNumber(1));
          rec.sys_customers = qr.getInt(2);
          rec.insert(null);
        }
      } finally {
        qr.close();
      }
      if (progRoot != null) progRoot.done();
    }
  }
}
