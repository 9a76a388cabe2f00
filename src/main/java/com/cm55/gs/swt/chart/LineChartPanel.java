/*
 * Draws one line per sample across the domain categories for the single value chosen in the
 * selector, with the chart on the left and the controls on the right. setModel stores the model,
 * refreshes the selector and rebuilds the chart. The selector's onChanged override rebuilds again
 * whenever the chosen value changes. recreateChart turns an empty or full model into a message.
 * Otherwise it fills a category dataset and hands the display a styled line chart, flat or 3D
 * according to the setting loaded in init.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 折線チャートパネル。<br>
 * 折線のみを表示する。
 */
public class LineChartPanel extends BasePanel {

	 private static final Logger log = LogFactory2.getLogger(LineChartPanel.class);


  /**
   * コンストラクタ
   */
  public LineChartPanel() {
    this(null);
  }

  /**
   * コンストラクタ
   */
  public LineChartPanel(Item2 additional) {

    // Overriding onChanged ties every change of the chosen value to a rebuild of the chart.
    addChild(valueSelector = new ChartSelector() {
      @Override
      protected void onChanged() {
        // 項目の選択が変化した時にチャートを再作成する
        recreateChart();
      }
    });

    Item2 controlItem = new VerticalAttachments(null, valueSelector.getPanelItem(), null);
    // With an extra control item, the selector and that item split the right side evenly by the
    // 50/50 weights; without one, the selector fills it alone.
    if (additional != null) controlItem = new WeightedRowGroup(new Item2[] {
        controlItem, additional }, new int[] { 50, 50 });

    addChild(display = new ChartDisplayPanel());

    panelItem = new ControllerItem(this, new HorizontalAttachments( //
        null, display.getPanelItem(), controlItem));

  }

  /**
   * 初期化する
   */
  @Override
  protected void init() {
    // The setting is read only here, so a 3D change saved later does not affect this panel until
    // it is initialized again.
    setting = ChartSetting.load(context);
  }

  // ////////////////////////////////////////////////////
  /**
   * チャート表示パネル
   */
  private ChartDisplayPanel display;

  /**
   * モデル
   */
  private SampleChart model;

  /**
   * 設定
   */
  private ChartSetting setting;

  /**
   * 集計項目選択コンボボックスの内容を構成するラベルリスト
   */
  private ChartSelector valueSelector;

  /**
   * モデルを設定する。
   * 
   * @param model model.
   */
  public void setModel(SampleChart model) {
    this.model = model;
    // A null or full model clears the display with the no-data message and returns before the
    // selector update and the rebuild.
    if (model == null || model.isFull()) {
      display.setChart(null);
      return;
    }
    // 項リストを生成する
    valueSelector.setModel(model);
    // チャートを再生成する
    recreateChart();
  }

  /**
   * チャートを再生成する。
   */
  public void recreateChart() {

    if (log.isTraceEnabled()) log.trace("recreateChart");

    // モデルが空の場合
    if (model == null || model.isEmpty()) {
      display.showNothing();
      return;
    }

    // モデルが満杯の場合（処理が遅くなる場合）
    if (model.isFull()) {
      display.showTooManyData();
      return;
    }

    // データセットを作成
    DefaultCategoryDataset ds = new DefaultCategoryDataset();
    Domain domain = model.getDomain();
    // 各「項」について
    ValueDef valueDef = model.getValueDefs().get(valueSelector.getIndex());
    // Dataset rows are the sample labels and columns are the category names, so each sample
    // becomes one line; for example, 3 categories and 2 samples give 6 values forming 2 lines of 3
    // points. The value definition is the entry at the selector's index in the model's value list.
    for (int category = 0; category < domain.count(); category++) {
      // 全体（値は使わない）
      model.getTotal(category, valueDef).doubleValue();

      // 各サンプルについて
      for (int sample = 0; sample < model.getRowCount(); sample++) {
        // 値を取り出す
        double value = model.getCellValue(sample, category, valueDef, true);
        ds.addValue(value, model.formatSampleAt(sample), domain.getName(category));
      }
    }
    
    // タイトルと単位
    String title = model.getTitle();
    String valueUnit = valueDef.unit;

    // チャートを作成
    JFreeChart chart = null;
    // The three booleans ask for a legend and tooltips but no URLs.
    if (setting.threeD)
      chart =
          ChartFactory.createLineChart3D(title, domain.getTitle(), valueUnit,
              ds, PlotOrientation.VERTICAL, true, true, false);
    else
      chart =
          ChartFactory.createLineChart(title, domain.getTitle(), valueUnit, ds,
              PlotOrientation.VERTICAL, true, true, false);

    // 項軸の見栄えを設定
    CategoryPlot plot = chart.getCategoryPlot();
    // Math.PI / 6 radians tilts the category labels 30 degrees upward so that long names fit under
    // the axis.
    CategoryAxis axis = plot.getDomainAxis();
    // 上向き30度
    axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));

    // 値軸の見栄えを設定
    NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
    // Integer tick units keep the value axis from showing fractional steps.
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

    // 折線を設定
    LineAndShapeRenderer renderer = //
        (LineAndShapeRenderer) plot.getRenderer();
    // The cast holds for both factory methods because JFreeChart's 3D line renderer extends
    // LineAndShapeRenderer; visible, filled shapes mark each data point.
    renderer.setShapesVisible(true);
    renderer.setShapesFilled(true);

    display.setChart(chart);
  }
  
  /**
   * ファクトリ
   */
  public static class Factory extends BasePanelWindow<LineChartPanel> implements SizedDialog.ValueEditor {
    /**
     * コンストラクタ
     */
    public Factory(Control owner) {
      // The window opens with an empty title, and getValue hands back the panel itself rather than
      // a computed value.
      super(owner, "", new LineChartPanel());
    }
    public Object getValue() {
      return getPanel();
    }
  }


}
