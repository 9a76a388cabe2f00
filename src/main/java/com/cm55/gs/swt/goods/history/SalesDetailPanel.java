/*
 * Grid of the sales lines for one goods item within a date span. setTarget queries trade lines
 * joined to their trade and trace records, ordered by date and time, and stores them. Each cell
 * then looks up the trade for its row through the trade store, to show the date, time and
 * customer.
 */
package com.cm55.gs.swt.goods.history;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.util.FieldMarker;

/**
 * 商品の販売明細。指定期間に確定した顧客取引のうち、その商品の行を日時順に一覧する。
 */
public class SalesDetailPanel extends BasePanel {

  @FieldMarker public GridControl2 detailGrid;

  /** 表示中の取引商品行 */
  private CustomerTradeGoods[] lines = new CustomerTradeGoods[0];

  public SalesDetailPanel() {
    panelItem = new ControllerItem(this, new Bind("detailGrid", GridControl2.class));
  }

  @Override
  protected void initialize() {
    detailGrid.setColumns(new Column[] {
      new Column("日時", "1111/11/11 11:11:11*") {
        @Override
        protected String getCellText(int row) {
          Trace trace = trade(row).getTrace();
          // The date and time fields of the trade's trace, joined by a space.
          return trace.trc_date + " " + trace.trc_time;
        }
      },
      new Column("顧客", null) {
        @Override
        protected String getCellText(int row) {
          Customer customer = trade(row).getCustomer();
          // Trades with no customer show an empty cell.
          return customer == null ? "" : customer.getName();
        }
      },
      new GridControl.RightAlignedColumn("数量", "111111") {
        @Override
        protected String getCellText(int row) {
          return String.valueOf(lines[row].ctg_quantity);
        }
      },
      new GridControl.RightAlignedColumn("単価", "1,111,111") {
        @Override
        protected String getCellText(int row) {
          return String.valueOf(lines[row].ctg_sales_price);
        }
      }
    });
  }

  /**
   * Looks up the trade record again each time a cell needs it; the date and customer columns both
   * call this.
   */
  private CustomerTrade trade(int row) {
    CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
    return store.findRecord(lines[row].ctg_cust_trade_id);
  }

  /**
   * 表示対象を設定する。商品か期間がnullなら表をクリアする。期間の終わりがnullなら開始日以降すべて。
   */
  public void setTarget(Goods goods, DateSpan span) {
    // A span without a start date is treated the same as no span, and the table is cleared.
    if (goods == null || span == null || span.getStart() == null) {
      lines = new CustomerTradeGoods[0];
    } else {
      CustomerTradeGoods.CustomerTradeGoodsStore store = session.getStore(CustomerTradeGoods.class);
      String sql = "select CTG.f_id from gs_cust_trade_goods CTG" +
        " join gs_cust_trade CT on CT.f_id=CTG.ctg_cust_trade_id" +
        " join gs_trace TR on TR.f_id=CT.ctd_trace_id" +
        " where CTG.ctg_goods_id=? and CT.ctd_valid=1 and TR.trc_date>=?" +
        (span.getEnd() == null ? "" : " and TR.trc_date<=?") +
        " order by TR.trc_date, TR.trc_time";
      // Parameters follow the placeholder order: goods id, start date, then the end date only when
      // the end clause was added. Example: a span with no end gives two parameters for two
      // placeholders.
      Object[] params = span.getEnd() == null ?
        new Object[] { goods.f_id, span.getStart() } :
        new Object[] { goods.f_id, span.getStart(), span.getEnd() };
      lines = store.queryRecordsWithParams(null, sql, params);
    }
    detailGrid.setRowCount(lines.length);
    detailGrid.redraw();
  }
}
