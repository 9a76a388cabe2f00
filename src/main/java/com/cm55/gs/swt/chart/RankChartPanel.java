/*
 * Draws a horizontal bar chart that ranks the model's samples by the value chosen in a
 * ChartSelector child, with the chart shown in a ChartDisplayPanel beside the selector. setModel
 * refills the selector and rebuilds the chart, and a change of selection rebuilds the chart and
 * then fires SelectionChangedEvent. getChosenHolders supplies the sorted rows both to the chart
 * and to outside callers. The 3D choice comes from the ChartSetting loaded in init.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.WeightedRowGroup;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 順位チャートパネル。<br>
 * モデルの各サンプルを、選択した値の期間合計の大きい順に横棒で表示する。
 * 値の選択を変えると並びが変わり、{@link SelectionChangedEvent}を送る。
 */
public class RankChartPanel<D, S> extends BasePanel {

  /** 並び（選ばれたサンプルの順）が変化した */
  public static class SelectionChangedEvent {
  }

  private ChartDisplayPanel display;

  private ChartSelector valueSelector;

  private SampleChart<D, S> model;

  private ChartSetting setting;

  public RankChartPanel() {
    this(null);
  }

  /**
   * @param additional 値選択の下に置くもの。無ければnull
   */
  public RankChartPanel(Item2 additional) {
    // The chart is rebuilt before the event fires, so a listener that calls getChosenHolders sees
    // the new order.
    addChild(valueSelector = new ChartSelector() {
      @Override
      protected void onChanged() {
        recreateChart();
        RankChartPanel.this.fireEvent(new SelectionChangedEvent());
      }
    });
    Item2 controlItem = new VerticalAttachments(null, valueSelector.getPanelItem(), null);
    // With an extra item, the selector and that item share the column with weights 20 and 80.
    if (additional != null) controlItem = new WeightedRowGroup(new Item2[] {
        controlItem, additional }, new int[] { 20, 80 });
    addChild(display = new ChartDisplayPanel());
    panelItem = new ControllerItem(this, new HorizontalAttachments(null, display.getPanelItem(), controlItem));
  }

  @Override
  protected void init() {
    setting = ChartSetting.load(context);
  }

  /** モデルを設定し、チャートを作り直す */
  public void setModel(SampleChart<D, S> model) {
    this.model = model;
    // The selector is refilled only for a model that is not full; a null or full model leaves its
    // old names and index.
    if (model != null && !model.isFull()) valueSelector.setModel(model);
    recreateChart();
  }

  /** 選択した値の大きい順のサンプルの行 */
  @SuppressWarnings("rawtypes")
  public SampleChart.RowHolder[] getChosenHolders() {
    // Returns an empty array for a missing or empty model or a -1 index, so the value list is
    // never read with those.
    if (model == null || model.isEmpty() || valueSelector.getIndex() < 0) return new SampleChart.RowHolder[0];
    return model.getRowHolders(true, getValueDef());
  }

  private ValueDef getValueDef() {
    return model.getValueDefs().get(valueSelector.getIndex());
  }

  /** チャートを作り直す */
  @SuppressWarnings("rawtypes")
  public void recreateChart() {
    // Emptiness is checked before fullness, in the same order as ChartPanel2.setChart.
    if (model == null || model.isEmpty()) {
      display.showNothing();
      return;
    }
    if (model.isFull()) {
      display.showTooManyData();
      return;
    }
    ValueDef valueDef = getValueDef();
    DefaultCategoryDataset ds = new DefaultCategoryDataset();
    for (SampleChart.RowHolder holder: getChosenHolders()) {
      // Every bar uses the value definition's name as its single row key and the sample name as
      // its column key, so the chart has one series whose bars follow the ranked order.
      ds.addValue(holder.getRowValue(valueDef, true), valueDef.name, holder.getName());
    }
    JFreeChart chart;
    // A null setting, before init has run, gives the flat chart.
    if (setting != null && setting.threeD) {
      // No category axis label, the unit as the value axis label, and legend off, tooltips on,
      // URLs off.
      chart = ChartFactory.createBarChart3D(model.getTitle(), null, valueDef.unit, ds, PlotOrientation.HORIZONTAL, false, true, false);
    } else {
      chart = ChartFactory.createBarChart(model.getTitle(), null, valueDef.unit, ds, PlotOrientation.HORIZONTAL, false, true, false);
    }
    display.setChart(chart);
  }
}
