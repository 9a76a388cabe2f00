/*
 * Shows a year's loss amounts by reason, with a yearly total followed by one column per month.
 * LossReport holds the year and the rows; each cell is taken by position from a row's cells. The
 * year buttons change the report's year and then redraw the grid.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.bl.lossreport.LossReport;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * ロス集計。一年間のロス金額（税込・運賃込み）を理由別・月別に表示する。
 */
public class LossCountingPanel extends BasePanel {

  public static class LossCountingDialog extends BasePanel.PanelFactory<LossCountingPanel> {
    public LossCountingDialog(Control parent) {
      super(parent, "ロス集計", new LossCountingPanel());
    }
  }

  @FieldMarker public Label2 yearLabel;
  @FieldMarker public GridControl2 countGrid;

  /**
   * Created in initPanel; it holds the year and the grid reads its rows from it.
   */
  private LossReport report;

  public LossCountingPanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new BorderAttachments.HorizontalAttachments(
            new UDButton(null, "前年", "previousYear"),
            new NamedLabel("yearLabel", "0000年"),
            new UDButton(null, "翌年", "nextYear")),
        new Bind("countGrid", GridControl2.class),
        null));
  }

  @Override
  protected void initPanel() {
    report = new LossReport(session);
    List<GridControl.Column> columns = new ArrayList<>();
    columns.add(new GridControl.TextColumn("ロス理由", "あいうえおかきくけこ") {
      @Override protected String getCellText(int row) { return report.getRow(row).getName(); }
    });
    // セル0は年間合計、1～12は各月
    for (int i = 0; i <= 12; i++) {
      // The loop index is copied to a final local so each anonymous column keeps its own cell
      // number.
      final int cell = i;
      columns.add(new GridControl.RightAlignedColumn(i == 0 ? "年間" : i + "月", "0000000") {
        // Rounds to a whole number for display, so 1234.6 shows as 1235.
        @Override protected String getCellText(int row) { return String.format("%.0f", cellAt(row, cell)); }
      });
    }
    countGrid.setColumns(columns.toArray(new GridControl.Column[0]));
    showYear();
  }

  /**
   * Walks the row's cells in order until it reaches the given position. Position 0 is the year
   * total and 1 to 12 are the months. If the row has fewer cells, it returns 0.
   */
  private double cellAt(int row, int index) {
    int i = 0;
    for (LossReport.LossCell cell : report.getRow(row).getCells()) {
      if (i++ == index) return cell.getTotal();
    }
    return 0;
  }

  @MethodAnnotation
  public void previousYear(SelectionEvent e) {
    // Only the year is changed here; showYear redraws so the grid reads the report again.
    report.setYear(report.getYear() - 1);
    showYear();
  }

  @MethodAnnotation
  public void nextYear(SelectionEvent e) {
    report.setYear(report.getYear() + 1);
    showYear();
  }

  private void showYear() {
    yearLabel.setText(report.getYear() + "年");
    // The row count comes from the report after the year change.
    countGrid.setRowCount(report.getRowCount());
    countGrid.redraw();
  }
}
