/*
 * Builds a sales report with one row per staff member and sales category, below a grand total row.
 * fillRows queries the staff sum records for the current sum range and an inclusive date span and
 * groups them by staff and category pair. Each record's sales and customer values go into the
 * cells that getIndices gives for its date. The rows are then sorted and a total accumulated from
 * them is inserted at index 0. This method passes no progress tracker to the query and reports no
 * progress.
 */
package com.cm55.gs.bl.sales;

import static com.cm55.gs.bl.sales.SummaryItem.CUSTOMERS;
import static com.cm55.gs.bl.sales.SummaryItem.SALES_INC;

import com.cm55.gs.db.counting.SalesStaffSum;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 従業員，販売区分別売上集計
 * 
 */
public class StaffSalesSummary extends SumTable {
  private static final Logger log = LogFactory2.getLogger(StaffSalesSummary.class);

  public StaffSalesSummary(Session session) {
    super(session, EnumSet.of(SALES_INC, CUSTOMERS),
        "スタッフ・販売区分別売上集計");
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

    SalesStaffSum.SalesStaffSumStore sumStore = session.getStore(SalesStaffSum.class);

    // The sum range is concatenated as its enum ordinal while start and end dates are bound
    // parameters; between includes both end dates.
    SalesStaffSum[] recs = sumStore.queryRecordsWithParams(null,
        "select f_id from gs_sales_staff_sum "
        + " where sss_range=" + getSumRange().ordinal()
            + " and sss_date between ? and ?",
        startDate, endDate);

    // 従業員・販売区分毎に行を準備する
    Map<StaffCustomerKey, ReportRow> terminalToRow = new HashMap<>();

    for (SalesStaffSum rec : recs) {
      if (log.isTraceEnabled())
        log.trace("rec:" + rec);
      Staff staff = rec.getStaff();
      SalesCategory cat = rec.getCategory();

      // Lookups depend on Pair's equals and hashCode, so records for the same staff and category
      // merge into one row.
      StaffCustomerKey sc = new StaffCustomerKey(staff, cat);

      ReportRow row = terminalToRow.get(sc);
      if (row == null) {
        // Level 1 places these detail rows under the level 0 total row; the label is the staff
        // name and the category name.
        row = new ReportRow(sc.first.getName()+"："+sc.second.sct_name).withLevel(1);
        terminalToRow.put(sc, row);
      }

      // 各指標を設定

      for (int index : this.getIndices(rec.sss_date)) {
        ReportCell cell = row.getCell(index);
        cell.setValue(SALES_INC, rec.sss_sales_price);
        cell.setValue(CUSTOMERS, rec.sss_customers);
      }
    }

    // 行一覧ができたので、これを配列にして、ランダムアクセス可能とする
    rows = new ArrayList<>(terminalToRow.values());

    // 整列する
    Collections.sort(rows);

    // 総合計行を作成します
    ReportRow totalRow = new ReportRow("総合計").withLevel(0);
    // The rows are already sorted when the total is built, and inserting it at index 0 keeps the
    // total first whatever the sort order.
    for (ReportRow row: rows) totalRow.accumulate(row);

    // 総合計行を追加します
    rows.add(0, totalRow);
  }

  /**
   * 従業員と販売区分の組によるキー
   */
  private class StaffCustomerKey extends Pair<Staff, SalesCategory> {
    private StaffCustomerKey(Staff staff, SalesCategory category) {
      super(staff, category);
    }
  }
}
