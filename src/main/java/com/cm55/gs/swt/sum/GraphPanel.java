/*
 * Button item whose chart window shows the chart for a SumTable model. setModel only stores the
 * model. redraw repaints only while the window is open, and onRefresh either clears the chart or
 * sets one built by the model.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.sales.SumTable;
import com.cm55.gs.swt.chart.ChartPanel2;
import com.cm55.gs.swt.chart.ChartPanelItem;

/**
 * 集計グラフ。押すと集計表の内容をグラフのウィンドウに表示するボタン。
 */
public class GraphPanel<T extends SumTable> extends ChartPanelItem {

  private T model;

  public GraphPanel() {
    super("グラフ表示", ChartPanel2.class);
  }

  public void setModel(T model) {
    this.model = model;
  }

  /** 開いているグラフを描き直す */
  public void redraw() {
    if (isOpen()) onRefresh();
  }

  /** 集計済みのモデルからグラフを描く。未集計ならグラフを消す */
  @Override
  protected void onRefresh() {
    ChartPanel2 chartPanel = (ChartPanel2)getPanel();
    // A missing or unloaded model clears the chart instead of building one.
    if (model == null || model.isUnloaded()) {
      chartPanel.setChart((MultiChart<?>) null);
      return;
    }
    chartPanel.setChart(model.createChartModel());
  }
}
