/*
 * Draws a line, stacked area or stacked bar chart of one value per sample across the domain
 * categories, optionally as each sample's percentage of its category total. The chart kind comes
 * from ChartKindListPanel, whose ChartKindEvent reaches this panel through the listener registered
 * in init. The value selector, the rate checkbox and setModel also trigger rebuilds. recreateChart
 * reads the kind, the rate checkbox and the 3D setting each time it runs, so init must have loaded
 * the setting first. The rate state is static and shared by all instances.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.CommandButton;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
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
 * 比率チャートパネル。<br>
 * 折線、積層、積層棒チャートを表示する。
 * 比率チェック時は各項目の比率をパーセントで表示する。
 */
public class RateChartPanel extends BasePanel {

	 private static final Logger log = LogFactory2.getLogger(RateChartPanel.class);

  /**
   * コンストラクタ。
   */
  public RateChartPanel() {
    this(null);
  }

  /**
   * コンストラクタ。
   */
  public RateChartPanel(Item2 additional) {

    addChild(kindList = new ChartKindListPanel());

    addChild(valueSelector = new ChartSelector() {
      @Override
      protected void onChanged() {
        // 項目の選択が変化した時にチャートを再作成する
        recreateChart();
      }
    });

    // The kind radios and the rate checkbox are stacked above the value selector; "rateChecked"
    // matches the annotated handler that reacts to the checkbox.
    Item2 controlItem = new VerticalAttachments(new VerticalAttachments(null, kindList.getPanelItem(),
        new CommandButton("rateCheck", "比率", "rateChecked")), valueSelector.getPanelItem(), null);
    // An extra control item shares the right side evenly with these controls.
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
    setting = ChartSetting.load(context);
    // 種類選択リストからのイベントを受け取る
    kindList.addListener(ChartKindListPanel.ChartKindEvent.class, new Object() {
      // The annotated processEvent receives each ChartKindEvent but ignores the event's kind,
      // because recreateChart reads the current kind from the list directly.
      @MethodAnnotation
      public void processEvent(ChartKindListPanel.ChartKindEvent evt) {
        if (log.isTraceEnabled()) log.trace("event from TransitionChartKindListPanel");
        recreateChart();
      }
    });
    // 比率チェックボックス
    rateCheck.setSelection(rateSelected);
  }

  // //////////////////////////////////////////////////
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
   * チャート種類リストパネル
   */
  private ChartKindListPanel kindList;

  /**
   * 比率チェックボックス
   */
  @FieldMarker
  public Button rateCheck;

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
    valueSelector.setModel(model);
    // 選択肢に変化が生じたので、チャートの再作成を行う
    recreateChart();
  }

  /**
   * 比率チェックを入れた場合の処理
   */
  @MethodAnnotation
  public void rateChecked(SelectionEvent evt) {
    // The static field keeps the choice for the next panel's init, while the chart itself reads
    // the checkbox directly.
    rateSelected = rateCheck.getSelection();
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
    for (int category = 0; category < domain.count(); category++) {
      // The category total is fetched once per category and divides every sample's value in that
      // category when rate mode is on; for example, a total of 200 and a value of 50 give 25,
      // against 50 without rate mode.
      double dTotal = model.getTotal(category, valueDef);
      // 各サンプルについて
      for (int sample = 0; sample < model.getRowCount(); sample++) {
        // 値を取り出す
        double value = model.getCellValue(sample, category, valueDef, true);
        // 比率表示ではない場合
        if (!rateCheck.getSelection())
          ds.addValue(value, model.formatSampleAt(sample), domain.getName(category));
        // 比率表示の場合
        else
          ds.addValue(value / dTotal * 100, model.formatSampleAt(sample), domain.getName(category));
      }
    }
    
    // タイトルと単位
    String title = model.getTitle();
    String valueUnit = valueDef.unit;
    // 比率表示の場合、タイトルと単位を変更する
    if (rateCheck.getSelection()) {
      // The suffixes mark rate mode in the title and turn the unit into a percentage, so a unit
      // "個" becomes "個（％）".
      title += "（比率表示）";
      valueUnit = valueUnit + "（％）";
    }

    // The kind is read from the radio list at build time, so every rebuild uses the current
    // choice.
    ChartKind kind = kindList.getKind();
    
    // チャートを作成
    JFreeChart chart = null;
    switch (kind) {
      case LINE:
        if (setting.threeD)
          chart =
              ChartFactory.createLineChart3D(title, domain.getTitle(), valueUnit,
                  ds, PlotOrientation.VERTICAL, true, true, false);
        else
          chart =
              ChartFactory.createLineChart(title, domain.getTitle(), valueUnit,
                  ds, PlotOrientation.VERTICAL, true, true, false);
        break;
      case STACKED_AREA:
        // This kind has only a flat variant here, so the 3D setting has no effect on it.
        chart =
            ChartFactory.createStackedAreaChart(title, domain.getTitle(),
                valueUnit, ds, PlotOrientation.VERTICAL, true, true, false);
        break;
      case STACKED_BAR:
        if (setting.threeD)
          chart =
              ChartFactory.createStackedBarChart3D(title, domain.getTitle(),
                  valueUnit, ds, PlotOrientation.VERTICAL, true, true, false);
        else
          chart =
              ChartFactory.createStackedBarChart(title, domain.getTitle(),
                  valueUnit, ds, PlotOrientation.VERTICAL, true, true, false);
        break;
      default:
        // This is reached only for a ChartKind constant that has no case above.
        throw new IllegalStateException();
    }

    // 項軸の見栄えを設定
    CategoryPlot plot = chart.getCategoryPlot();
    CategoryAxis axis = plot.getDomainAxis();
    // Math.PI / 6 radians tilts the category labels 30 degrees upward.
    axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));

    // 値軸の見栄えを設定
    NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
    // Integer tick units keep the value axis on whole-number steps, percentages included.
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

    // 折線を設定
    if (kind == ChartKind.LINE) {
      // Only the line kind gets a LineAndShapeRenderer from its factory method; the stacked kinds
      // use other renderers, so the cast is guarded by the kind check.
      LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
      renderer.setShapesVisible(true);
      renderer.setShapesFilled(true);
    }

    display.setChart(chart);
  }
  
  //////////////////////////////////////////////////
  /**
   * 比率チェックボックス状態
   */
  private static boolean rateSelected;

  /**
   * ファクトリ
   */
  public static class Factory extends BasePanelWindow<RateChartPanel> implements SizedDialog.ValueEditor {
    /**
     * コンストラクタ
     */
    public Factory(Control owner) {
      // getValue returns the panel itself.
      super(owner, "", new RateChartPanel());
    }
    public Object getValue() {
      return getPanel();
    }
  }



}
