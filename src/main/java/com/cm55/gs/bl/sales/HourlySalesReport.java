/*
 * Builds a time-of-day sales report with one row per hour found in the stored hourly sums, holding
 * sales including tax and customer counts per period column. A grand-total row is placed on top.
 * Records are read once, folded into rows by hour, sorted, then summed into the total.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.counting.SalesHourSum;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

/**
 * 時間帯別売上集計
 *
 */
public class HourlySalesReport extends SumTable {

  private static final Logger LOG = LogFactory2.getLogger(HourlySalesReport.class);

  public HourlySalesReport(Session session) {
    super(session, EnumSet.of(SummaryItem.SALES_INC, SummaryItem.CUSTOMERS), "時間帯別売上集計");
  }

  /**
   * 時間帯別売上集計を行います。
   */      
  @Override
  protected void fillRows(ProgressTracker progRoot) {
    EDate startDate = getStartDate();
    EDate endDate = getEndDate();

    if (LOG.isTraceEnabled()) LOG.trace("doEnsure "+startDate+","+endDate);
    SalesHourSum.SalesHourSumStore sumStore = session.getStore(SalesHourSum.class);

    // Reads only records of the current sum range whose date lies in the start–end window. The
    // range is inlined as its enum ordinal; the two dates are bound parameters.
    SalesHourSum[]recs = sumStore.queryRecordsWithParams(
        null,
        "select f_id from gs_sales_hour_sum " +
            " where shs_range="+getSumRange().ordinal()+" and shs_date between ? and ?",
            new Object[] {startDate ,endDate });

    Map<Integer,ReportRow> hourToRow = new HashMap<Integer, ReportRow>();

    for (SalesHourSum rec: recs) {
      if (LOG.isTraceEnabled()) LOG.trace("rec:"+rec);
      // A row is created the first time an hour is seen and labelled with the hour zero-padded to
      // two digits, so hour 9 becomes "09".
      ReportRow row = hourToRow.get(rec.shs_hour);
      if (row == null) {
        Formatter f = new Formatter();
        f.format("%02d", rec.shs_hour);
        row = new ReportRow(f.toString());
        row.withLevel(1);
        hourToRow.put(rec.shs_hour, row);
      }

      // One date can map to several columns, since a moving total spreads one month over up to
      // twelve, so the values are added to each of them.
      int[]indices = getIndices(rec.shs_date);
      for (int index: indices) {
        ReportCell cell = row.getCell(index);
        cell.add(SummaryItem.SALES_INC, rec.shs_sales_price);
        cell.add(SummaryItem.CUSTOMERS, rec.shs_customers);
      }
    }

    rows = new ArrayList<>(hourToRow.values());
    // Sorting uses ReportRow's own ordering. The total row is built after sorting and inserted at
    // index 0, so it stays first and is not counted into itself.
    Collections.sort(rows);

    ReportRow totalRow = new ReportRow("総合計");
    totalRow.withLevel(0);
    for (ReportRow row: rows) totalRow.accumulate(row);
    rows.add(0, totalRow);
  }
}
