/*
 * Builds a weekday sales report with a fixed list of rows: a grand total at index 0 and seven
 * weekday rows after it. fillRows queries weekday sum records for the current sum range and an
 * inclusive date span. It writes each record's sales and customer values into its weekday row at
 * every column that getIndices gives for the record's date. Last, it accumulates all seven weekday
 * rows into the total row.
 */
package com.cm55.gs.bl.sales;

import static com.cm55.gs.bl.sales.SummaryItem.CUSTOMERS;
import static com.cm55.gs.bl.sales.SummaryItem.SALES_INC;

import com.cm55.gs.db.counting.SalesWeekdaySum;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * 曜日別売上集計
 * 
 */
public class WeekdaySalesSummary extends SumTable {
  private static final Logger log = LogFactory2.getLogger(WeekdaySalesSummary.class);

  public WeekdaySalesSummary(Session session) {
    super(session, EnumSet.of(SALES_INC, CUSTOMERS),
        "曜日別売上集計");
  }

  /**
   * 集計の実行
   */
  @Override
  protected void fillRows(ProgressTracker progRoot) {
    EDate startDate = getStartDate();
    EDate endDate = getEndDate();
    if (log.isTraceEnabled())
      log.trace("doEnsure " + startDate + "," + endDate);

    SalesWeekdaySum.SalesWeekdaySumStore sumStore = session.getStore(SalesWeekdaySum.class);

    // The range is inlined as its enum ordinal and the dates are bound parameters; between counts
    // records on both end dates.
    SalesWeekdaySum[] recs = sumStore.queryRecordsWithParams(null,
        "select f_id from gs_sales_youbi_sum "
        + " where sys_range=" + getSumRange().ordinal()
            + " and sys_date between ? and ?",
            startDate, endDate);

    // 総合計行と曜日毎の行を準備する
    rows = new ArrayList<>(8);
    // The layout is fixed: index 0 is the total at level 0, and indices 1 to 7 follow
    // WEEKDAY_NAMES order at level 1.
    rows.add(new ReportRow("総合計").withLevel(0));
    for (int i = 0; i < 7; i++) rows.add(new ReportRow(EDate.WEEKDAY_NAMES[i]).withLevel(1));

    // Each record's row is found by its weekday number plus one, which skips the total row, so
    // weekday 0 lands in row 1; a number outside 0 to 6 makes the list lookup throw.
    for (SalesWeekdaySum rec : recs) {
      if (log.isTraceEnabled())
        log.trace("rec:" + rec);

      // 行を取得し、次いで各指標を設定
      ReportRow row = rows.get(rec.sys_youbi + 1);
      // One date may map to several columns, and the values are set in each of them.
      for (int index : this.getIndices(rec.sys_date)) {
        ReportCell cell = row.getCell(index);
        cell.setValue(SALES_INC, rec.sys_sales_price);
        cell.setValue(CUSTOMERS, rec.sys_customers);
      }
    }

    // 総合計行に全て各曜日行について加算する
    for (int i = 1; i < rows.size(); i++) rows.get(0).accumulate(rows.get(i));
  }
}
