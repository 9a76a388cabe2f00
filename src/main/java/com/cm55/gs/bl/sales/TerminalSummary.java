/*
 * Builds a per-terminal sales report of sales and customers for a SumTable. fillRows loads every
 * terminal sum record of the current range whose date lies in the span, groups them by terminal
 * into level-1 rows, and places the values at the cell positions that getIndices gives for each
 * date. A level-0 grand-total row accumulated from all terminal rows is then put first.
 */
package com.cm55.gs.bl.sales;

import static com.cm55.gs.bl.sales.SummaryItem.*;

import com.cm55.gs.db.counting.TerminalSum;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class TerminalSummary extends SumTable {

  private static final Logger log = LogFactory2.getLogger(TerminalSummary.class);

  public TerminalSummary(Session session) {
    super(session, EnumSet.of(SALES_INC, CUSTOMERS), "端末別売上集計");
  }




  @Override
  protected void fillRows(ProgressTracker progRoot) {
    //全端末の、countingWhenから集計すべき範囲
    EDate countingWhen1 = getStartDate();
    EDate countingWhen2 = getEndDate();
    if (log.isTraceEnabled()) log.trace("doEnsure " + countingWhen1 + "," + countingWhen2);

    // データの読み出し
    TerminalSum.Maker sumStore = session.getStore(TerminalSum.class);
    // Reads every terminal's records for the range and dates, so only terminals with data in the
    // span get a row.
    TerminalSum sums[] = sumStore.queryRecordsWithParams(null, "select f_id from gs_sales_terminal_sum "
      + " where sts_range=" + getSumRange().ordinal() + " and sts_date between ? and ?", new Object[] {countingWhen1, countingWhen2});

    // 読み出したレコードを端末ごとに、その行内の日付に従った位置で登録
    Map<Terminal, ReportRow> terminalToRow = new HashMap<Terminal, ReportRow>();
    for (TerminalSum rec: sums) {
      if (log.isTraceEnabled()) log.trace("rec:" + rec);

      Terminal terminal = rec.getTerminal();
      ReportRow row = terminalToRow.get(terminal);
      if (row == null) {
        // Terminal rows are level 1 and sit beneath the level-0 total row added at the end.
        row = new ReportRow(terminal.trm_name).withLevel(1);
        terminalToRow.put(terminal, row);
      }
      //日付上の単位数
      for (int peg: getIndices(rec.sts_date)) {
        ReportCell cell = row.getCell(peg);
        cell.put(SALES_INC, rec.sts_sales_price);                    
        // 客数
        cell.put(CUSTOMERS, rec.sts_customers);
      }
    }
    //合計行を追加
    ArrayList<ReportRow> rowList = new ArrayList<ReportRow>(terminalToRow.values());
    ReportRow totalRow = new ReportRow("総合計").withLevel(0);
    // The total is accumulated before it is inserted into the list, so it is not added into
    // itself.
    for (ReportRow row: rowList) totalRow.accumulate(row);
    rowList.add(0, totalRow);
    this.rows = rowList;
  }

}
