/*
 * Lets the user pick one customer trade from a grid showing date and time, serial number, sales
 * amount and terminal name, and returns the chosen record. describeTrades formats the same data as
 * one text line per trade.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.ui.GridControl;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class TradeSelector {

  /**
   * 取引を選択させる。
   * @param parentControl 親コントロール
   * @param registerFont フォント
   * @param session セッション
   * @param recs 選択対象の取引
   * @return 選択された取引
   */
  public static CustomerTrade chooseTrade(Control parentControl, Font registerFont, Session session, CustomerTrade[] recs) {
    CustomerTrade r = null;
    // Row i of every column reads recs[i], the same array handed to the dialog, so the cells stay
    // aligned with the selectable records; the value open returns is passed back unchanged.
    r = new SelectionDialog.SelectionDialogWindow<CustomerTrade>(
        parentControl, 
        "取引の選択", recs,
        new GridControl.Column[] {
            new GridControl.Column("日時", "1111/11/11 11:11:11 ") {
              @Override
              protected String getCellText(int row) {
                return recs[row].getTrace().formatDateTime();
              }
            },
            new GridControl.NumberColumn("No.", "1234567890") {
              @Override
              protected Number getNumber(int row) {
                return recs[row].ctd_serial;
              }
            },
            new GridControl.RightAlignedColumn("金額", "111,111,111") {
              @Override
              protected String getCellText(int row) {
                // The amount is shown through toString of ctd_sales_price, with no extra
                // formatting.
                return recs[row].ctd_sales_price.toString();
              }
            },
            new GridControl.Column("端末", null) {
              @Override
              protected String getCellText(int row) {
                return recs[row].getTrace().getTerminal().trm_name;
              }
            },
        }
    ).open(registerFont, session);    
    return r;
  }

  protected static String[] describeTrades(CustomerTrade[] trades) {
    ArrayList<String> strings = new ArrayList<>();
    for (CustomerTrade t: trades) {
      Trace trace = t.getTrace();
      Terminal terminal = trace.getTerminal();
      // Example: serial 12, amount 1500 and a terminal named A give the date, a space, the time,
      // then " No.12 金額：1500 端末：A".
      strings.add(
          trace.trc_date.toString() + " "
          + trace.trc_time.toString() + " "
          + "No." + t.ctd_serial + " "
          + "金額：" + t.ctd_sales_price.toString() + " "
          + "端末：" + terminal.trm_name);
    }
    // One string per trade, in input order; an empty array gives an empty result.
    return strings.toArray(new String[0]);
  }
}
