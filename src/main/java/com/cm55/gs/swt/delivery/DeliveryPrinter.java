/*
 * Prints a delivery as a table with one row per delivered goods line, grouped under each customer
 * in the order the delivery returns them, and shows it in a report dialog. The creation-time and
 * remarks headers are added only when those values are present.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.swt.report.ReportDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * 配送リストの印刷。配送順に顧客と、その配送商品を並べる。
 */
public class DeliveryPrinter {

  private final Shell shell;
  private final Delivery delivery;

  public DeliveryPrinter(Shell shell, Delivery delivery) {
    this.shell = shell;
    this.delivery = delivery;
  }

  public void print() {
    ExcelTable table = new ExcelTable();
    table.setTitle("配送リスト");
    if (delivery.getTrace() != null) table.addHeader("作成：" + delivery.getTrace().formatDateTime(), 3, ExcelColumn.LEFT);
    if (delivery.dvy_remarks != null) table.addHeader("備考：" + delivery.dvy_remarks, 3, ExcelColumn.LEFT);
    table.setColumns(
        new ExcelColumn("順", 3, ExcelColumn.RIGHT),
        new ExcelColumn("顧客", -30, ExcelColumn.LEFT),
        new ExcelColumn("商品", -50, ExcelColumn.LEFT),
        new ExcelColumn("数量", 5, ExcelColumn.RIGHT));
    int order = 0;
    for (DeliveryCustomer customer : delivery.queryCustomers()) {
      // The number advances for each customer even if that customer has no goods, so such a
      // customer leaves a gap in the printed numbers.
      order++;
      boolean first = true;
      for (DeliveryGoods goods : customer.getGoods()) {
        ExcelRow row = table.addRow();
        // Only a customer's first row carries the number and name, and later rows leave them
        // blank. For example, a customer with three goods gets one numbered row and two unlabeled
        // ones.
        row.addCell().setValue(first ? order : null);
        row.addCell().setValue(first ? customer.getCustomer().getName() : "");
        row.addCell().setValue(goods.getGoodsNameSpec());
        row.addCell().setValue(String.valueOf(goods.dvg_quantity));
        first = false;
      }
    }
    ReportDialog.show(shell, "配送リスト", table);
  }
}
