/*
 * Shows a MultiChart inside a ChartDisplayPanel child. setChart stores the chart and, once the
 * display is built and initialized, shows an empty message, a too-much-data message, or a
 * JFreeChart built by createChart. The 3D flag comes from ChartSetting, which is read in
 * initialize. A chart given before then is only stored, and it is drawn when initialize or
 * refreshView calls setChart again. createChart draws a pie of per-category totals when the first
 * series is a pie; otherwise it builds one category plot with a dataset and a bar or line renderer
 * for each series.
 */
package com.cm55.gs.swt.chart;

import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.LineRenderer3D;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;

/**
 * 複数系列のチャート（{@link MultiChart}）を表示するパネル。系列ごとに棒か折線で描き、最初の系列が円なら
 * 領域ごとの合計の円グラフにする。グラフ設定（{@link ChartSetting}）が3Dなら3Dで描く。チャートが無い・空・多すぎる時は
 * その旨を表示する。
 */
public class ChartPanel2 extends BasePanel {

  /** ウィンドウとして開く */
  public static class Factory extends BasePanelWindow<ChartPanel2> implements SizedDialog.ValueEditor {
    public Factory(Control owner) {
      super(owner, "", new ChartPanel2());
      // グラフには内容の大きさが無い
      getShell().setSize(600, 450);
    }

    /**
     * Returns the panel itself, so a caller of this value editor gets the ChartPanel2 and can call
     * setChart on it.
     */
    public Object getValue() {
      return getPanel();
    }
  }

  /** {@link Factory}の別名 */
  public static class ChartType extends Factory {
    public ChartType(Control owner) {
      super(owner);
    }
  }

  protected final ChartDisplayPanel display;

  /**
   * The last chart given, kept even when it could not be shown yet, so initialize and refreshView
   * can draw it.
   */
  protected MultiChart<?> chart;

  private ChartSetting setting;

  public ChartPanel2() {
    addChild(display = new ChartDisplayPanel());
    panelItem = new ControllerItem(this, display.getItem());
  }

  public MultiChart<?> getChart() {
    return chart;
  }

  /** チャートを表示する。nullなら表示なし */
  public void setChart(MultiChart<?> value) {
    chart = value;
    // Before the display exists or is initialized, the chart is only stored.
    if (display.composite == null || !display.isInitialized()) return;
    if (value == null || value.isEmpty()) {
      display.showNothing();
      return;
    }
    // Emptiness is checked first, so an empty chart always gets the nothing message even if isFull
    // would also be true.
    if (value.isFull()) {
      display.showTooManyData();
      return;
    }
    display.setChart(createChart(value, setting.threeD));
  }

  public void setChartModel(MultiChart<?> value) {
    setChart(value);
  }

  public void setModel(MultiChart<?> value) {
    setChart(value);
  }

  /** 一系列のチャートを折線で表示する */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void setModel(SampleChart value) {
    if (value == null) {
      setChart(null);
      return;
    }
    // The single chart is wrapped as a one-series multi chart with the same title and domain,
    // drawn as a line.
    MultiChart multi = new MultiChart(value.getTitle(), value.getDomain());
    multi.addSeries(value, com.cm55.gs.bl.chart.ChartType.LINE);
    setChart(multi);
  }

  /** 作成前に与えられたチャートを表示する */
  @Override
  protected void initialize() {
    setting = ChartSetting.get(session);
    // A chart given before the session was available is drawn now that the setting has been read.
    if (chart != null) setChart(chart);
  }

  @Override
  protected void refreshView() {
    setChart(chart);
  }

  /** 値の定義は各系列の最初のもの */
  @SuppressWarnings("rawtypes")
  static JFreeChart createChart(MultiChart<?> multi, boolean threeD) {
    // Uses the domain and the first series of multi; the threeD flag selects the 3D variants of
    // the axes, renderers and pie chart.
    Domain<?> domain = multi.getDomain();
    MultiChart.Series first = multi.getSeries(0);
    // Pie mode uses only the first series and its first value definition, and any other series is
    // ignored. Each domain category becomes one slice holding that series' total, and a null total
    // becomes a zero slice: totals 5, null and 7 give slices 5, 0 and 7.
    if (first.kind == com.cm55.gs.bl.chart.ChartType.PIE) {
      DefaultPieDataset pie = new DefaultPieDataset();
      ValueDef valueDef = first.model.getValueDefs().get(0);
      for (int category = 0; category < domain.count(); category++) {
        Double total = first.model.getTotal(category, valueDef);
        pie.setValue(domain.getName(category), total == null? 0:total);
      }
      if (threeD) return ChartFactory.createPieChart3D(multi.getTitle(), pie, true, true, false);
      return ChartFactory.createPieChart(multi.getTitle(), pie, true, true, false);
    }

    CategoryPlot plot = new CategoryPlot();
    CategoryAxis axis = threeD? new CategoryAxis3D(domain.getTitle()):new CategoryAxis(domain.getTitle());
    // Category labels are rotated upward by pi/6, that is 30 degrees, so long names do not
    // overlap.
    axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
    plot.setDomainAxis(axis);
    ValueDef firstDef = first.model.getValueDefs().get(0);
    // The one value axis takes its unit label from the first series' first value definition and
    // uses integer tick units, and every series is plotted against it.
    NumberAxis valueAxis = threeD? new NumberAxis3D(firstDef.unit):new NumberAxis(firstDef.unit);
    valueAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    plot.setRangeAxis(valueAxis);
    plot.setOrientation(PlotOrientation.VERTICAL);

    for (int i = 0; i < multi.getSeriesCount(); i++) {
      MultiChart.Series series = multi.getSeries(i);
      SampleChart model = series.model;
      ValueDef valueDef = model.getValueDefs().get(0);
      DefaultCategoryDataset ds = new DefaultCategoryDataset();
      // Each sample becomes a row key and each domain category a column key, so a series with 2
      // samples over 3 categories adds 6 values.
      for (int category = 0; category < domain.count(); category++) {
        for (int sample = 0; sample < model.getRowCount(); sample++) {
          double value = model.getCellValue(sample, category, valueDef, true);
          ds.addValue(value, model.formatSampleAt(sample), domain.getName(category));
        }
      }
      // The dataset and the renderer share index i, so each series keeps its own chart type; any
      // kind other than LINE is drawn as bars.
      plot.setDataset(i, ds);
      if (series.kind == com.cm55.gs.bl.chart.ChartType.LINE) {
        LineAndShapeRenderer renderer = threeD? new LineRenderer3D():new LineAndShapeRenderer(true, true);
        plot.setRenderer(i, renderer);
      } else {
        plot.setRenderer(i, threeD? new BarRenderer3D():new BarRenderer());
      }
    }
    // The final true turns the legend on.
    return new JFreeChart(multi.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, true);
  }
}
