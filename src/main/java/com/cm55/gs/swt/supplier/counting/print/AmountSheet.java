/*
 * Builds one yearly table for each entry of the suppliers array and shows them all together in a
 * report dialog. print runs the work inside a progress dialog, giving each supplier one step of
 * progress. createTable has a YearlySummary compute the year's monthly slots for one supplier and
 * writes one row per slot. Months are labelled 1 to MONTH_COUNT, and the trailing slot is labelled
 * as the total.
 */
package com.cm55.gs.swt.supplier.counting.print;

import com.cm55.gs.biz.supplier.YearlySummary;
import com.cm55.gs.biz.supplier.YearlySummary.MonthlySlot;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.Task;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入先別の年間売上・仕入集計表の印刷。
 * 仕入先ごとに一枚、月ごとの仕入額・売上額・粗利額・粗利率・在庫と年間の総額を出す。
 * 仕入先がnullの場合は全仕入先の集計とする。
 */
public class AmountSheet {

  /**
   * @param parent 親
   * @param session セッション
   * @param year 年
   * @param suppliers 仕入先。nullの要素は全体
   * @param title 表題に加える文字列
   */
  public static void print(Control parent, final Session session, final int year, final Supplier[] suppliers, final String title) {
    ExcelTable[] tables = new ProgressDialog(parent, "集計中").run(new Task<ExcelTable[]>() {
      @Override
      public ExcelTable[] execute(ProgressTracker info) {
        // One child tracker spans all suppliers and each table uses one unit of it, so progress
        // moves once per supplier; result[i] belongs to suppliers[i].
        ProgressTracker prog = info.createChild(null, suppliers.length);
        ExcelTable[] result = new ExcelTable[suppliers.length];
        for (int i = 0; i < suppliers.length; i++) {
          result[i] = createTable(prog.createChild(null, 1), session, year, suppliers[i], title);
        }
        info.done();
        return result;
      }
    });
    // Tables appear in the same order as the suppliers array.
    ReportDialog.show(parent, "売上・仕入集計表", tables);
  }

  /** 一つの仕入先の集計表 */
  static ExcelTable createTable(ProgressTracker info, Session session, int year, Supplier supplier, String title) {
    // Year and supplier are set before calculate, which reports to the given tracker; a null
    // supplier summarises all suppliers and is titled 全体.
    YearlySummary summary = new YearlySummary(session);
    summary.setYear(year);
    summary.setSupplier(supplier);
    summary.calculate(info);
    MonthlySlot[] slots = summary.getMonthlySlots();

    ExcelTable table = new ExcelTable();
    table.setTitle(year + "年 売上・仕入集計表　" + (supplier == null ? "全体" : supplier.getName()) + " " + title);
    table.setColumns(
      new ExcelColumn("月", 4, 0),
      new ExcelColumn("仕入額(別)", 10, 2),
      new ExcelColumn("売上額(別)", 10, 2),
      new ExcelColumn("粗利額", 10, 2),
      new ExcelColumn("粗利(%)", 6, 2),
      new ExcelColumn("在庫(別)", 10, 2)
    );
    for (int i = 0; i < slots.length; i++) {
      MonthlySlot slot = slots[i];
      ExcelRow row = table.addRow();
      // The last slot holds the total of the twelve months.
      row.addCell().setText(i < YearlySummary.MONTH_COUNT ? (i + 1) + "月" : "総額");
      row.addCell().setText(slot.getPurchase().toAmount().format());
      row.addCell().setText(slot.getGrossProfit().toAmount().format());
      row.addCell().setText(slot.getMargin().toAmount().format());
      // A margin rate of exactly 0.0 leaves the cell empty; any other rate gets one decimal, so
      // 23.456 becomes "23.5".
      row.addCell().setText(slot.getMarginRate() == 0.0 ? "" : String.format("%.1f", slot.getMarginRate()));
      // Zero stock leaves the cell blank instead of printing a zero amount.
      row.addCell().setText(slot.getStock().isZero() ? "" : slot.getStock().toAmount().format());
    }
    return table;
  }
}
