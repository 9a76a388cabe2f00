/*
 * Lists the daily stock-value records for one calendar year in date order, with year buttons to
 * move between years. showYear queries the store for the year, sorts the result, and sizes the
 * grid. The grid's cell callbacks read from the logs array.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.inventory.InventoryLog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫金額の遷移。一年間の日ごとの在庫金額の記録を日付順に一覧する。
 */
public class InventoryTransitionPanel extends BasePanel {

  public static class InventoryTransitionDialog extends BasePanel.PanelFactory<InventoryTransitionPanel> {
    public InventoryTransitionDialog(Control parent) {
      super(parent, "在庫金額遷移", new InventoryTransitionPanel());
    }
  }

  @FieldMarker public Label2 yearLabel;
  @FieldMarker public GridControl2 logGrid;

  /**
   * Starts at the current year; the buttons change it one at a time with no bound.
   */
  private int year = new EDate().getYear();

  /**
   * Empty until showYear fills it, so the grid can draw with zero rows.
   */
  private InventoryLog[] logs = new InventoryLog[0];

  public InventoryTransitionPanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new BorderAttachments.HorizontalAttachments(
            new UDButton(null, "前年", "previousYear"),
            new NamedLabel("yearLabel", "0000年"),
            new UDButton(null, "翌年", "nextYear")),
        new Bind("logGrid", GridControl2.class),
        null));
  }

  @Override
  protected void initPanel() {
    logGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("日付", "2000/00/00") {
          // String.valueOf prints a null date as "null" and does not throw.
          @Override protected String getCellText(int row) { return String.valueOf(logs[row].gil_date); }
        },
        new GridControl.RightAlignedColumn("税別本体", "000000000") {
          @Override protected String getCellText(int row) { return String.valueOf(logs[row].gil_body_price); }
        },
        new GridControl.RightAlignedColumn("税額", "000000000") {
          @Override protected String getCellText(int row) { return String.valueOf(logs[row].gil_tax_price); }
        },
        new GridControl.RightAlignedColumn("運賃", "000000000") {
          @Override protected String getCellText(int row) { return String.valueOf(logs[row].gil_carfare); }
        }
    });
    showYear();
  }

  @MethodAnnotation
  public void previousYear(SelectionEvent e) {
    // Each press reloads the records for the whole new year.
    year--;
    showYear();
  }

  @MethodAnnotation
  public void nextYear(SelectionEvent e) {
    year++;
    showYear();
  }

  private void showYear() {
    yearLabel.setText(year + "年");
    InventoryLog.InventoryLogStore store = session.getStore(InventoryLog.class);
    // Half-open range: for year Y it includes January 1 of Y and excludes January 1 of Y+1, so no
    // day is counted in two years.
    logs = store.getRecordsWithParams(null, "gil_date >= ? and gil_date < ?",
        new EDate(year, 1, 1), new EDate(year + 1, 1, 1));
    // Sorted here by date, so row order does not depend on the store's return order.
    Arrays.sort(logs, (a, b) -> a.gil_date.compareTo(b.gil_date));
    logGrid.setRowCount(logs.length);
    logGrid.redraw();
  }
}
