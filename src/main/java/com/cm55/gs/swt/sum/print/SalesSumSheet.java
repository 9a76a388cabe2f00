/*
 * Turns a SumTable into a printable report. The constructor loads the salesSumSheet.jrxml template
 * with the session, fills the title, span and creation time parameters, and flattens the table
 * into SheetRow beans in a JRBeanArrayDataSource. print builds the report under a wait cursor. It
 * previews the report when GlobalFlag is set and sends it to the printer otherwise; any exception
 * is only printed to the stack trace.
 */
package com.cm55.gs.swt.sum.print;

import com.cm55.gs.bl.sales.ReportCell;
import com.cm55.gs.bl.sales.ReportRow;
import com.cm55.gs.bl.sales.SumTable;
import com.cm55.gs.bl.sales.SummaryItem;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panels.GlobalFlag;
import com.cm55.gs.swt.report.PageNumberingPrinter;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.ui.WaitCursor;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.RuntimeMarker;
import com.cm55.util.TypeMarker;

import java.util.ArrayList;
import java.util.EnumSet;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/**
 * 集計表をプリントする
 * 
 *
 */

@RuntimeMarker
public class SalesSumSheet extends ReportBase {

  private static final Log log = LogFactory.getLog(SalesSumSheet.class);

  public SalesSumSheet(Session session, SumTable model) throws Exception {
    super("salesSumSheet.jrxml", session);
    if (log.isTraceEnabled()) log.trace("SalesSumSheet " + model.getTitle() + "," + model.getSpanLabel());
    parameters.put("表題", model.getTitle());
    parameters.put("集計範囲", "集計範囲：" + model.getSpanLabel());
    parameters.put("印刷日時", "作成日時：" + new EDate().toString() + " " + new ETime().toString());
    fillDataSource(model);
  }


  /**
   * Emits one bean per row, per enabled SummaryItem in enum order, per column, plus a total
   * column. For example, 3 rows, 2 enabled items and 4 columns give 3 × 2 × (4 + 1) = 30 beans.
   */
  protected void fillDataSource(SumTable model) {
    ArrayList<Object>list = new ArrayList<Object>();

    int colCount = model.getColumnCount();

    for (int i = 0; i < model.getRowCount(); i++) {
      ReportRow row = model.getRow(i);

      // Every name gets a zero-padded index prefix, so the text sorts in the same order as the
      // row, item and column positions.
      String rowName = padNumber(i) +row.getIndentedName();

      EnumSet<SummaryItem>elementSet = model.getElements();
      for (SummaryItem element:SummaryItem.values()) {
        // Items not in the table's element set are skipped, so only the chosen summary items
        // appear.
        if (!elementSet.contains(element)) continue;

        String elementName = padNumber(element.ordinal()) + element.desc;

        // 各列分の値を得る
        for (int col = 0; col < colCount; col++) {
          String columnName = padNumber(col) + model.getColumnName(col);

          ReportCell cell = row.getCell(col);
          list.add(new SheetRow(rowName, elementName, columnName, cell.format(element)));
        }

        // 合計列の値を得る
        String columnName = padNumber(colCount) + "合計";
        ReportCell cell = row.getTotal();
        list.add(new SheetRow(rowName, elementName, columnName, cell.format(element)));
      }
    }

    dataSource = new JRBeanArrayDataSource(list.toArray());
  }

  /**
   * A flat record holding one cell; JRBeanArrayDataSource reads these getters as the rowName,
   * elementName, columnName and value fields.
   */
  @TypeMarker public class SheetRow {

    String rowName;
    String elementName;
    String columnName;
    String value;

    SheetRow(String rowName, String elementName, String columnName, String value) {
      this.rowName = rowName;
      this.elementName = elementName;
      this.columnName = columnName;
      this.value=value;
    }

    public String getRowName() {return rowName;}
    public String getElementName() {return elementName;}
    public String getColumnName() {return columnName;}
    public String getValue() {return value;}
  }

  private static final String zeroPad = "00000";
  private static String padNumber(int num) {
    String s = num + "";
    // Left-pads to five digits: 7 gives "00007" and 123 gives "00123". This holds only up to
    // 99999, because a six-digit number makes substring(6) throw on the five-character pad.
    return zeroPad.substring(s.length()) + s;
  }

  public static void print(Control parentControl, Session session, SumTable model) {
    WaitCursor wait = new WaitCursor(parentControl);
    try {
      PageNumberingPrinter printBinder = new PageNumberingPrinter(true);
      printBinder.addPrint(new SalesSumSheet(session, model).createPrint());
      if (GlobalFlag.getValue()) {
        printBinder.viewReport();
      } else {
        printBinder.print(true);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      wait.dispose();
    }
  }
}
