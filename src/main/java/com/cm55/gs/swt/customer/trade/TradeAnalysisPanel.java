/*
 * Lists the confirmed and completed customer trades whose trace date falls in a chosen span, in
 * date and time order, with their count and sales total. initialize builds the columns, registers
 * the selection listener and runs refreshView, and setSpan replaces the span from a dialog and
 * runs refreshView again. refreshView queries trade IDs by SQL, loads the records into the trades
 * array, sums sales and gross profit, and resets the grid, which reads cells from that array by
 * row. The detail button is enabled only while a row inside the array is selected, and it opens
 * that trade in a detail dialog.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanMode;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeDetailDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.span.DateSpanDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RightAligned;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 取引抽出。期間内の確定・完了した顧客取引を日時順に抽出し、件数と販売合計を表示する。
 * 粗利を表示するかどうかは作成時に指定する。
 */
public class TradeAnalysisPanel extends BasePanel {

  @FieldMarker public Label2 spanLabel;
  @FieldMarker public GridControl2 tradeGrid;
  @FieldMarker public Label2 totalLabel;
  @FieldMarker public Button detailButton;

  /** 粗利を表示する */
  private final boolean showProfit;

  /** 抽出期間。初めは本日 */
  private DateSpan span = new DateSpan(new EDate(), new EDate());

  /** 抽出した取引。日時順 */
  private CustomerTrade[] trades = new CustomerTrade[0];

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/sales/TradeAnalysis.html");
  }

  public TradeAnalysisPanel(boolean showProfit) {
    this.showProfit = showProfit;
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        new TextItem(null, "抽出期間", new HorizontalAttachments(
          new NamedLabel("spanLabel", "1111/11/11-1111/11/11"),
          null,
          new UDButton(null, "期間設定", "setSpan"))),
        new Bind("tradeGrid", GridControl2.class),
        new HorizontalAttachments(
          new NamedLabel("totalLabel", "123456 件の取引　販売合計 123,456,789　粗利 123,456,789"),
          null,
          new RightAligned(new ItemGroup(new UDButton("detailButton", "取引詳細", "showDetail"))))
      ));
  }

  @Override
  protected void initialize() {
    List<Column> columns = new ArrayList<>();
    columns.add(new NumberColumn("番号", "12345678") {
      @Override
      protected Number getNumber(int row) {
        return trades[row].ctd_serial;
      }
    });
    columns.add(new Column("日時", "1111/11/11 11:11:11 ") {
      @Override
      protected String getCellText(int row) {
        return trades[row].getTrace().formatDateTime();
      }
    });
    columns.add(new Column("スタッフ", "＊＊＊＊＊＊＊＊") {
      @Override
      protected String getCellText(int row) {
        return trades[row].getTrace().getStaff().getName();
      }
    });
    columns.add(new Column("顧客", null) {
      @Override
      protected String getCellText(int row) {
        return trades[row].getCustomerLabel();
      }
    });
    columns.add(new Column("種別", "＊＊＊") {
      @Override
      protected String getCellText(int row) {
        return trades[row].getPaymentType().desc;
      }
    });
    columns.add(new RightAlignedColumn("合計金額", "0123456789012") {
      @Override
      protected String getCellText(int row) {
        return trades[row].ctd_sales_price.toString();
      }
    });
    // The profit column is added only when showProfit is set, so the grid has either six or seven
    // columns.
    if (showProfit) {
      columns.add(new RightAlignedColumn("粗利", "0123456789012") {
        @Override
        protected String getCellText(int row) {
          return trades[row].ctd_gross_profit.toMoney().toString();
        }
      });
    }
    tradeGrid.setColumns(columns.toArray(new Column[0]));
    // The handler is found by the name tradeSelection, which must match the method below.
    tradeGrid.addListener(GridSelectionEvent.class, this, "tradeSelection");
    refreshView();
  }

  /** 期間内の取引を抽出し直す */
  @Override
  protected void refreshView() {
    List<Object> params = new ArrayList<>();
    // The span predicate appends its own bind values to params while the string is built, before
    // the state values are added. This matches the placeholder order: span values first, then the
    // two state placeholders.
    String sql = "select CTD.f_id from gs_cust_trade CTD left outer join gs_trace TRC on TRC.f_id=CTD.ctd_trace_id"
      + " where TRC.trc_date" + span.toSqlPredicate(params)
      + " and CTD.ctd_trade_state in (?, ?) order by TRC.trc_date, TRC.trc_time, CTD.f_id";
    // The in clause has two placeholders, which the open states fill in the order they are
    // returned.
    for (Object state : TradeState.getOpenStates()) params.add(state);
    CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
    trades = store.queryRecordsWithParams(null, sql, params.toArray());

    // Profit is summed even when hidden, but it appears in the label only when showProfit is set.
    GsMoney sales = GsMoney.ZERO;
    GsPrice profit = GsPrice.ZERO;
    for (CustomerTrade trade : trades) {
      sales = sales.add(trade.ctd_sales_price);
      profit = profit.add(trade.ctd_gross_profit);
    }
    spanLabel.setText(span.toString());
    totalLabel.setText(trades.length + " 件の取引　販売合計 " + sales + (showProfit ? "　粗利 " + profit.toMoney() : ""));
    tradeGrid.setRowCount(trades.length);
    // Clears the selection after reloading, so an old row number is not applied to the new array.
    tradeGrid.setSelection(-1, -1);
    tradeGrid.redraw();
    updateButtons();
  }

  @Override
  protected void updateButtons() {
    detailButton.setEnabled(selectedRow() >= 0);
  }

  /** 選択行。行が無ければ-1 */
  private int selectedRow() {
    int row = tradeGrid.getSelectedRow();
    // A row at or past the array end counts as none. For example, row 5 with three trades gives
    // -1, and -1 itself passes through unchanged.
    return row < trades.length ? row : -1;
  }

  @MethodAnnotation
  public void tradeSelection(GridSelectionEvent e) {
    updateButtons();
  }

  @MethodAnnotation
  public void setSpan(SelectionEvent e) {
    DateSpan newSpan = new DateSpanDialog.Selector(getShell(), SpanMode.BOTH).select(session, span);
    // A null result means the dialog was cancelled.
    if (newSpan == null) return;
    span = newSpan;
    refreshView();
  }

  @MethodAnnotation
  public void showDetail(SelectionEvent e) {
    int row = selectedRow();
    if (row < 0) return;
    // Passes the trade's ID, so the dialog loads the trade itself.
    new TradeDetailDialog(getShell()).showTrade(session, trades[row].f_id);
  }

  /**
   * 取引抽出のダイアログ
   */
  public static class TradeAnalysisDialog extends PanelFactory<TradeAnalysisPanel> {
    /**
     * @param showProfit 粗利を表示する
     */
    public TradeAnalysisDialog(Control parent, boolean showProfit) {
      super(parent, "取引抽出", new TradeAnalysisPanel(showProfit));
    }
  }
}
