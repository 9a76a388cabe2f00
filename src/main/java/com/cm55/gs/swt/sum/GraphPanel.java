package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.sales.SumTable;
import com.cm55.gs.swt.chart.ChartPanel2;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;

/**
 * 集計グラフ。集計表の内容をグラフに表示する。
 */
public class GraphPanel<T extends SumTable> extends BasePanel {

  private final ChartPanel2 chartPanel;

  private T model;

  public GraphPanel() {
    addChild(chartPanel = new ChartPanel2());
    panelItem = new ControllerItem(this, chartPanel.getItem());
  }

  public void setModel(T model) {
    this.model = model;
  }

  /** 集計済みのモデルからグラフを描き直す。未集計ならグラフを消す */
  public void redraw() {
    if (model == null || model.isUnloaded()) {
      chartPanel.setChart((MultiChart) null);
      return;
    }
    chartPanel.setChart(model.createChartModel());
  }
}
