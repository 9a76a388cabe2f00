/*
 * Draws one bar chart from a SampleChart model. Each model row becomes a series keyed by its
 * formatted sample, each domain column becomes a category, and bar height is the cell value for
 * the ValueDef chosen by index. refreshChart rebuilds the chart from scratch on each call, and the
 * 2D or 3D style comes from the session's ChartSetting, so initialize must have run before a
 * non-empty model is shown. IndexedBarChartPanel pairs the chart with an IndexSelector and pushes
 * each selected index into it before redrawing.
 */
package com.cm55.gs.swt.chart;

import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChartPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(BarChartPanel.class);

  private ChartDisplayPanel chartView;

  private ChartSetting settings;
  
  private SampleChart<?,?> model;
  
  /**
   * Position in model.getValueDefs() of the value plotted; setIndex alone does not redraw, so
   * callers follow it with refreshChart.
   */
  private int index;

  public BarChartPanel() {
    addChild(this.chartView = new ChartDisplayPanel());
    this.panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(null, chartView.getPanelItem(), null));
  }

  @Override
  protected void initialize() {
    this.settings = ChartSetting.get(session);
  }


  public void setIndex(int index) {
    this.index = index;
  }
  
  public void setModel(SampleChart model) {
    this.model = model;
    refreshChart();    
  }
  
  public void refreshChart() {
    if (model == null || model.isEmpty()) {
      chartView.showNothing();
      return;
    }
    if (model.isFull()) {
      chartView.showTooManyData();
      return;
    }
    
    final DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
    
    final Domain domain = model.getDomain();
    // get(index) throws if index is outside this model's value definitions, so the index must suit
    // the current model before a redraw.
    final ValueDef def = model.getValueDefs().get(index);
    
    // データセットの構築
    for (int row = 0; row < model.getRowCount(); row++) {
      for (int col = 0; col < domain.count(); col++) {
        final double value = model.getCellValue(row, col, def, true);
        // DefaultCategoryDataset keys each value by row label and domain name, so a repeated
        // sample label or domain name overwrites the earlier value instead of adding a bar.
        dataSet.addValue(value, model.formatSampleAt(row), domain.getName(col));
      }
    }

    // 2次元と3次元
    JFreeChart chart;
    if (settings.threeD) {
      // The legend is shown only when there are at least two series; tooltips are on and URLs off
      // in both branches.
      chart = ChartFactory.createBarChart3D(model.getTitle(), domain.getTitle(), def.unit, dataSet, PlotOrientation.VERTICAL, model.getRowCount() > 1,
        true, false);

    } else {
      chart = ChartFactory.createBarChart(model.getTitle(), domain.getTitle(), def.unit, dataSet, PlotOrientation.VERTICAL, model.getRowCount() > 1,
        true, false);
    }

    final CategoryPlot plot = chart.getCategoryPlot();

    // x軸ラベルを-30度回転して表示
    final CategoryAxis domainAxis = plot.getDomainAxis();
    // π/6 radians is 30 degrees.
    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));

    chartView.setChart(chart);
  }

  // ============================================================
  //
  // 指定インデックスを持つグラフ・パネル。インデックス選択可能
  //
  // ============================================================

  public static class IndexedBarChartPanel extends BasePanel {

    private BarChartPanel chartPanel;
    private IndexSelector indexSelector;

    public IndexedBarChartPanel() {
      addChild(this.chartPanel = new BarChartPanel());
      addChild(this.indexSelector = new IndexSelector() {
        @Override
        protected void onIndexChanged() {
          chartPanel.setIndex(indexSelector.getIndex());
          chartPanel.refreshChart();
        }        
      });
      this.panelItem = new ControllerItem(this, 
          new BorderAttachments.HorizontalAttachments(null, chartPanel.getPanelItem(), indexSelector.getPanelItem()));
    }

    @Override
    protected void initialize() {
    }


    public void setModel(SampleChart model) {
      // The selector gets the model first so that getIndex reflects the new model's value
      // definitions before setModel redraws with it.
      indexSelector.setModel(model);
      this.chartPanel.setIndex(indexSelector.getIndex());
      this.chartPanel.setModel(model);
    }
  }
}
