/*
 * Shows a bargain period day by day, as a grid and a chart weighted 40 to 60. setSummary only
 * stores the model. reset then takes the bargain, overall and rate rows from it, sizes the grid to
 * the number of bargain cells and sets the chart. The grid columns read those cached rows by row
 * index, so setup must have defined the columns, and reset must have run, before rows are drawn.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.sales.BargainAchieveModel;
import com.cm55.gs.bl.sales.ReportRow;
import com.cm55.gs.bl.sales.SummaryItem;
import com.cm55.gs.swt.chart.ChartPanel2;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;

/**
 * 特売分合計。特売期間の日ごとに、特売商品の売上と全体の売上、その比率を表示する。
 */
public class BargainSumPanel extends BasePanel {

  private static final String sampleValue = "1234567890";

  @FieldMarker public GridControl2 dayGrid;

  private final ChartPanel2 chartPanel;

  private BargainAchieveModel summary;

  private ReportRow bargainRow, overallRow, rateRow;

  public BargainSumPanel() {
    addChild(chartPanel = new ChartPanel2());
    panelItem = new ControllerItem(this, new WeightedRowGroup(
        new Item2[] { new Bind("dayGrid", GridControl2.class), chartPanel.getItem() },
        new int[] { 40, 60 }));
  }

  @Override
  protected void setup() {
    dayGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn("日付", "2000/00/00") {
          // Row n is the span start plus n days, so row 0 is the start date itself.
          @Override protected String getCellText(int row) { return summary.getSpan().getStart().addDays(row).toString(); }
        },
        new GridControl.RightAlignedColumn("特売売上(込)", sampleValue) {
          @Override protected String getCellText(int row) { return bargainRow.getCell(row).format(SummaryItem.SALES_INC); }
        },
        new GridControl.RightAlignedColumn("全体売上(込)", sampleValue) {
          @Override protected String getCellText(int row) { return overallRow.getCell(row).format(SummaryItem.SALES_INC); }
        },
        new GridControl.RightAlignedColumn("比率(%)", "100.0") {
          @Override protected String getCellText(int row) {
            // The ratio is printed with one decimal, so 12.345 becomes "12.3".
            return String.format("%.1f", rateRow.getCell(row).get(SummaryItem.SALES_INC));
          }
        }
    });
  }

  public void setSummary(BargainAchieveModel summary) {
    this.summary = summary;
  }

  /** 読み込み済みのモデルから表とグラフを作り直す */
  public void reset() {
    // With no model, the grid is emptied and the chart is cleared.
    if (summary == null) {
      dayGrid.setRowCount(0);
      chartPanel.setChart((MultiChart) null);
      return;
    }
    bargainRow = summary.getBargainRow();
    overallRow = summary.getOverallRow();
    // The rate row is built again on each reset; the other two rows are read from the model.
    rateRow = summary.buildRateRow();
    // The row count follows the bargain row's cells, and the date column assumes one cell per day
    // from the span start.
    dayGrid.setRowCount(bargainRow.getCells().length);
    dayGrid.redraw();
    chartPanel.setChart(summary.bargainChart());
  }
}
