/*
 * Builds the estimate list window: a panel factory wraps an EstimateListPanel that loads customer
 * trades in the estimating or approval state, sorts them by ID and shows them in a grid. The grid
 * columns read the trades array by row index, so refreshView replaces the array and the grid's row
 * count together. Grid selection only toggles the Open and Trade detail buttons; New and Open
 * launch the sales edit window and reload the list once it returns, while Trade detail shows the
 * selected trade without reloading.
 */
package com.cm55.gs.swt.estimate.list;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeDetailDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.sales.SalesEditWindow;
import com.cm55.ui.Bind;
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
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 見積リストのウィンドウ。見積中・承認済の顧客取引を一覧し、新しい見積を作り、選択した見積を開いて直す・販売にする。
 * 選択した取引の詳細も表示する。
 */
public class EstimateListWindow extends BasePanel.PanelFactory<EstimateListWindow.EstimateListPanel> {

  public EstimateListWindow(Control parent) {
    super(parent, "見積・販売", new EstimateListPanel());
  }

  /**
   * 見積中・承認済の取引の一覧
   */
  public static class EstimateListPanel extends BasePanel {

    @FieldMarker public GridControl2 estimateGrid;
    @FieldMarker public Label2 countLabel;
    @FieldMarker public Button detailButton;
    @FieldMarker public Button openButton;

    /** 見積中・承認済の取引。ID順 */
    private CustomerTrade[] trades = new CustomerTrade[0];

    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/sales/EstimateList.html");
    }

    public EstimateListPanel() {
      panelItem = new ControllerItem(this,
        new VerticalAttachments(
          null,
          new Bind("estimateGrid", GridControl2.class),
          new HorizontalAttachments(
            new NamedLabel("countLabel", "123456 件の見積"),
            null,
            new RightAligned(new ItemGroup(
              new UDButton(null, "新規", "newEstimate"),
              new UDButton("openButton", "開く", "openEstimate"),
              new UDButton(null, "再表示", "reload"),
              new UDButton("detailButton", "取引詳細", "showDetail")))
          )
        ));
    }

    @Override
    protected void initialize() {
      // Each cell callback indexes trades by row, so the columns stay valid only while the grid's
      // row count matches trades.length.
      estimateGrid.setColumns(new Column[] {
        new NumberColumn("番号", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return trades[row].ctd_serial;
          }
        },
        new Column("日時", "1111/11/11 11:11:11 ") {
          @Override
          protected String getCellText(int row) {
            return trades[row].getTrace().formatDateTime();
          }
        },
        new Column("スタッフ", "＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            return trades[row].getTrace().getStaff().getName();
          }
        },
        new Column("顧客", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            return trades[row].getCustomerLabel();
          }
        },
        new RightAlignedColumn("合計金額", "0123456789012") {
          @Override
          protected String getCellText(int row) {
            // The price is shown through its own toString, with no formatting here.
            return trades[row].ctd_sales_price.toString();
          }
        },
        new Column("備考", null) {
          @Override
          protected String getCellText(int row) {
            String remarks = trades[row].ctd_remarks;
            // Null remarks show as an empty cell.
            return remarks == null ? "" : remarks;
          }
        }
      });
      // Selection changes are dispatched by name to estimateSelection, which only refreshes the
      // button states.
      estimateGrid.addListener(GridSelectionEvent.class, this, "estimateSelection");
      // The first load happens only after the columns exist.
      refreshView();
    }

    /** 見積中・承認済の取引を読み直す */
    @Override
    protected void refreshView() {
      CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
      // The two states are passed as ordinals, so the filter depends on the declaration order of
      // TradeState.
      trades = store.getRecordsWithParams(null, "ctd_trade_state in (?, ?)", TradeState.ESTIMATING.ordinal(),
          TradeState.APPROVAL.ordinal());
      // The query result is sorted by f_id so that rows appear in ID order.
      Arrays.sort(trades, Comparator.comparing((CustomerTrade t) -> t.f_id));
      estimateGrid.setRowCount(trades.length);
      // The selection is cleared because row indexes from the old array no longer point to the
      // same trades.
      estimateGrid.setSelection(-1, -1);
      estimateGrid.redraw();
      countLabel.setText(trades.length + " 件の見積");
      updateButtons();
    }

    @Override
    protected void updateButtons() {
      detailButton.setEnabled(selectedRow() >= 0);
      openButton.setEnabled(selectedRow() >= 0);
    }

    /** 選択行。行が無ければ-1 */
    private int selectedRow() {
      int row = estimateGrid.getSelectedRow();
      // A selected row beyond the current array, such as a stale index after a reload returned
      // fewer trades, is reported as -1; a -1 from the grid passes through unchanged.
      return row < trades.length ? row : -1;
    }

    @MethodAnnotation
    public void estimateSelection(GridSelectionEvent e) {
      updateButtons();
    }

    @MethodAnnotation
    public void reload(SelectionEvent e) {
      refreshView();
    }

    /** 新しい見積を作る */
    @MethodAnnotation
    public void newEstimate(SelectionEvent e) {
      // Passes no trade, unlike openEstimate, and reloads the list as soon as the call returns so
      // whatever was saved appears.
      new SalesEditWindow.Launcher(getShell()).showDialog(session, null);
      refreshView();
    }

    /** 選択した見積を開いて直す、または販売にする */
    @MethodAnnotation
    public void openEstimate(SelectionEvent e) {
      int row = selectedRow();
      if (row < 0) return;
      new SalesEditWindow.Launcher(getShell()).showDialog(session, trades[row]);
      refreshView();
    }

    @MethodAnnotation
    public void showDetail(SelectionEvent e) {
      int row = selectedRow();
      if (row < 0) return;
      // Passes the session and the trade's ID rather than the record itself.
      new TradeDetailDialog(getShell()).showTrade(session, trades[row].f_id);
    }
  }
}
