/*
 * Lists the valid trades of one customer whose trace date falls in a given span, and opens the
 * trade detail dialog for the selected one. setCondition runs an SQL query that returns only trade
 * ids. Each cell then loads its trade by id through tradeService when the grid asks for it, so
 * tradeIds and the grid's row count must change together. A null customer or span empties the
 * list; SalesSummaryPanel sets one with setCondition.
 */
package com.cm55.gs.swt.customer.history;

import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.UDButton;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeDetailDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class TradeListPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(TradeListPanel.class);

  @FieldMarker
  public GridControl2 tradeGrid;

  @FieldMarker
  public Button showButton;

  protected Customer customer;

  protected DateSpan dateSpan;

  protected TradeStore tradeService;

  /**
   * Trade ids in display order; a grid row number indexes straight into this array.
   */
  protected Long[] tradeIds;

  public TradeListPanel() {
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
          null,
          new Bind("tradeGrid", GridControl2.class),
          new RightAligned(new UDButton("showButton", "表示", "showTrade"))
       ));
  }

  @Override
  protected void init() {
    // The store for CustomerTrade is cast to TradeStore to reach findRecord.
    tradeService = (TradeStore) db.getStore(CustomerTrade.class);

    tradeGrid.setMultiSelect(true);
    tradeGrid.setColumns(new Column[] {

      new Column("状態", "状態状態") {
        @Override
        public String getCellText(int row) {
          return tradeAt(row).getTradeState().desc;
        }
      },

      new Column("日付", "1111/11/11*") {
        @Override
        public String getCellText(int row) {
          return tradeAt(row).getTrace().trc_date.toString();
        }
      },

      new Column("時刻", "11:11:11*") {
        @Override
        public String getCellText(int row) {
          return tradeAt(row).getTrace().trc_time.toString();
        }
      },

      new Column("スタッフ", null) {
        @Override
        public String getCellText(int row) {
          return tradeAt(row).getTrace().getStaff().getName();
        }
      },

      new Column("端末", null) {
        @Override
        public String getCellText(int row) {
          return tradeAt(row).getTrace().getTerminal().trm_name;
        }
      },

      new Column("種別", "種別＊") {
        @Override
        public String getCellText(int row) {
          return tradeAt(row).getPaymentType().desc;
        }
      },

      new RightAlignedColumn("金額", "1234567890") {
        @Override
        public String getCellText(int row) {
          return tradeAt(row).ctd_sales_price.toString();
        }
      },

    });

    tradeGrid.addListener(GridSelectionEvent.class, this, "tradeSelection");

    // Stays disabled until tradeSelection reports a selected row.
    showButton.setEnabled(false);
  }

  private final void noop() {}

  protected void setCondition(Customer customer, DateSpan dateSpan) {
    this.customer = customer;
    this.dateSpan = dateSpan;

    // SalesSummaryPanel.reset passes null for both, so this branch clears the list without a
    // query.
    if (customer == null || dateSpan == null) {
      tradeIds = new Long[0];
      tradeGrid.setRowCount(0);
      return;
    }

    // Keeps only rows with ctd_valid=1 for this customer; the two placeholders take the span's
    // start and end, and between includes both ends. Rows sort by trace date ascending, then by
    // trade id descending within the same date.
    String sql = 
      "select CT.f_id "
        + "from gs_cust_trade CT "
        + "left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id "
        + "where CT.ctd_valid=1 "
        + "and CT.ctd_customer_id=" + customer.f_id + " "
        + "and TR.trc_date between ? and ?" + " "
        + "order by TR.trc_date,CT.f_id desc";

    tradeIds = db.queryValues(Long.class, sql, dateSpan.getStart(), dateSpan.getEnd());

    // The row count comes from the id array, so tradeAt never gets an index beyond it.
    tradeGrid.setRowCount(tradeIds.length);
    tradeGrid.setSelection(-1, -1);

    // A fresh list has no selection, so the button is disabled again.
    showButton.setEnabled(false);
  }

  /**
   * Each column calls this on its own, so drawing one row asks the store for the same id up to
   * seven times.
   */
  private CustomerTrade tradeAt(int row) {
    return tradeService.findRecord(tradeIds[row]);
  }

  @MethodAnnotation
  public void tradeSelection(GridSelectionEvent e) {
    // Uses the row carried by the event rather than asking the grid.
    showButton.setEnabled(e.row >= 0);
  }

  @MethodAnnotation
  public void showTrade(SelectionEvent e) {
    int row = tradeGrid.getSelectedRow();
    if (row < 0) return;

    new TradeDetailDialog(getShell()).showTrade(db, tradeIds[row]);
  }

}
