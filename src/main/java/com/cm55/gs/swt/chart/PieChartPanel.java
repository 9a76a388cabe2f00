/*
 * Draws a pie chart of one value across the samples for a single domain entry, with the total in
 * the title. setModel fills the value selector and the domain selector from the model and then
 * rebuilds. Later changes in either selector, a click on the sort checkbox and the two
 * list-section events also call recreateChart. recreateChart shows a message for an empty or full
 * model or a missing selection. Otherwise it extracts one value per sample and builds a flat or 3D
 * pie chart, depending on the setting loaded in init. The sort state is static, so it is shared by
 * all instances.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.CommandButton;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.SelectList;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.text.DecimalFormat;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;

/**
 * 円グラフパネル。<br>
 * 選択された期間と集計項目について、値の大きさに応じた円切片のある円グラフを表示する。
 */
public class PieChartPanel<D, T> extends BasePanel {

	 private static final Logger log = LogFactory2.getLogger(PieChartPanel.class);

  /**
   * コンストラクタ
   */
  public PieChartPanel() {
    addChild(display = new ChartDisplayPanel());
    addChild(kindSelector = new ChartSelector() {
      @Override
      protected void onChanged() {
        recreateChart();
      }
    });
    // recreateChart subtracts one from this selector's index before passing it to the model.
    addChild(domainSelector = new DomainSelector(true) {
      @Override
      protected void onChanged() {
        recreateChart();
      }
    });

    // "sortCheck" names both the Button field and the annotated handler method, and the two
    // selectors share the space in a 40 to 60 split.
    Item2 controlItem =
        new VerticalAttachments(new CommandButton("sortCheck", "ソート", "sortCheck"),
            new WeightedRowGroup(new Item2[] {
                kindSelector.getPanelItem(), domainSelector.getPanelItem() }, new int[] { 40, 60 }), null);

    panelItem = new ControllerItem(this, new HorizontalAttachments( //
        null, display.getPanelItem(), controlItem));
  }

  /**
   * ソートチェックボックス。
   */
  @FieldMarker
  public Button sortCheck;

  /**
   * ソートチェックボックス状態
   */
  private static boolean sortSelected = true;

  /**
   * 初期化する。<br>
   */
  @Override
  protected void init() {
    // The checkbox starts from the last sort choice made in any instance; before any choice it
    // starts checked.
    sortCheck.setSelection(sortSelected);
    setting = ChartSetting.load(context);
  }

  // //////////////////////////////////////
  /**
   * チャート表示パネル
   */
  private ChartDisplayPanel display;

  /**
   * 集計項目選択
   */
  private ChartSelector kindSelector;

  /**
   * 期間選択
   */
  public DomainSelector domainSelector;

  /**
   * 選択状態のグラフモデル
   */
  private SampleChart<D, T> model = null;

  /**
   * 設定
   */
  private ChartSetting setting;

  /**
   * モデルを設定する。
   * 
   * @param model model.
   */
  public void setModel(SampleChart<D, T> model) {
    this.model = model;
    // 集計項目リストを更新する
    kindSelector.setModel(model);
    // A null model leaves the domain selector as it was, and the rebuild below then shows the
    // no-data message.
    if (model != null) domainSelector.setDomain( //
        model.getDomain());
    // チャートを再作成する
    recreateChart();
  }

  private void recreateChart() {

    // モデルが空か、満杯の場合
    if (model == null || model.isEmpty()) {
      display.showNothing();
      return;
    }
    if (model.isFull()) {
      display.showTooManyData();
      return;
    }

    // 期間と集計項目が選択されていない場合は処理しない
    int domainIndex = domainSelector.getIndex();
    int valueIndex = kindSelector.getIndex();
    // A negative index means that selector has no choice; the chart is then cleared and the
    // no-data message is shown.
    if (model == null || valueIndex < 0 || domainIndex < 0) {
      display.setChart(null);
      return;
    }
    if (log.isTraceEnabled()) log.trace("domainIndex:" + domainIndex + ", kindIndex:" + valueIndex);

    // 円グラフチャートを作成
    DefaultPieDataset dataset = new DefaultPieDataset();
    // The domain index is lowered by one before extraction, and the sort flag is read straight
    // from the checkbox, so the slice order follows its current state.
    SampleChart.Extraction[] datas =
        model.extract(domainIndex - 1, model.getValueDefs().get(valueIndex),
            sortCheck.getSelection());
    // データセットを作成
    double total = 0;
    for (SampleChart.Extraction d : datas) {
      // Each sample becomes a slice keyed by its string form; a null value is still added under
      // its key but is skipped when summing the total.
      dataset.setValue(d.sample + "", d.value);
      if (d.value != null) total += d.value.doubleValue();
    }
    if (log.isTraceEnabled()) log.trace("createPieChart " + model.getTitle());
    // チャートを作成
    DecimalFormat df = new DecimalFormat("#,###.##");
    // For example, values 1200 and 345.5 give a total of 1545.5, which the #,###.## pattern shows
    // as 合計:1,545.5, with grouping and at most two decimals.
    String title = model.getTitle() + "    合計:" + df.format(total);
    JFreeChart chart = null;

    if (setting.threeD) {
      // The booleans turn the legend off and tooltips on, with no URLs.
      chart = ChartFactory.createPieChart3D(title, dataset, false, true, false);

      // 3D拡張
      PiePlot3D plot3D = (PiePlot3D) chart.getPlot();
      // An alpha of 0.8 draws the 3D slices slightly transparent.
      plot3D.setForegroundAlpha(0.8f);
    } else
      chart = ChartFactory.createPieChart(title, dataset, false, true, false);

    display.setChart(chart);
  }

  /**
   * ソートチェックボックスを押した場合の処理
   */
  @MethodAnnotation
  public void sortCheck(SelectionEvent evt) {
    // The static field is updated so that the next panel initialized starts with this choice.
    sortSelected = sortCheck.getSelection();
    recreateChart();
  }

  /**
   * リストセクションからのデータリセットイベントを処理する
   */
  public void onDataReset(SelectList.SelectionInfo si) {
    // The selection info is ignored; a data reset or change just rebuilds from the current model
    // and selectors.
    recreateChart();
  }

  /**
   * リストセクションからのデータ変化イベントを処理する
   */
  public void onDataChanged(SelectList.SelectionInfo si) {
    recreateChart();
  }

  /**
   * ファクトリ
   */
  public static class Factory extends BasePanelWindow<PieChartPanel> implements SizedDialog.ValueEditor {
    /**
     * コンストラクタ
     */
    public Factory(Control owner) {
      // getValue returns the panel itself.
      super(owner, "", new PieChartPanel<>());
    }
    public Object getValue() {
      return getPanel();
    }
  }

}
