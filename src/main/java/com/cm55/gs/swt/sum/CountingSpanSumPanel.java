/*
 * Shows sums for the current goods record over a counting span the user picks, as a table and a
 * chart. initialize loads the span list and a saved Setting from per-terminal preferences, fills
 * the selection list with span titles, and restores the last span by its number. Choosing a span
 * goes through selectSpan: it sets the span on the CountingReport model, saves its number, and
 * rebuilds. recordChanged and refreshView pass the goods to the model and rebuild the same way.
 * reset derives the table columns from the span, fills one line per fixed summary item, and hands
 * the model's chart to chartPanel.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.sales.CountingReport;
import com.cm55.gs.bl.sales.ReportRow;
import com.cm55.gs.bl.sales.SummaryItem;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.gs.swt.chart.ChartPanel2;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.SelectList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Control;

/**
 * 任意周期集計の集計値・グラフを表示する。
 */
public class CountingSpanSumPanel extends RecordPanel<Goods> {
  private static final Logger log = LogFactory2.getLogger(CountingSpanSumPanel.class);
  
  private CountingReport sumModel;
  private CountingSpan.AList spanList;
  
  @FieldMarker
  public SelectList spanListComp;
  
  @FieldMarker
  public StringTable sumTable;
  
  @FieldMarker
  public ChartPanel2 chartPanel;
  
  public CountingSpanSumPanel() {
    super(Goods.class, false);
    // chartPanel must be assigned here, before chartGroup below takes its panel item.
    addSubPanel(chartPanel = new ChartPanel2());
    
    Item2 sumTableGroup = new TextItem(null, "集計値", new Bind("sumTable", StringTable.class));
    Item2 chartGroup = new TextItem(null, "グラフ", chartPanel.getPanelItem());
    
    // The span list gets weight 20 against 80 for the table/chart group. That group splits 30 to
    // the table and 70 to the chart.
    this.panelItem = new ControllerItem(
      this,
      new WeightedColumnGroup(
        //左側
        new Item2[] {
          new TextItem(null, "集計範囲選択", new Bind("spanListComp", SelectList.class)),
          new WeightedRowGroup(new Item2[] {
            sumTableGroup, chartGroup
          }, new int[] { 30, 70 })
        }, new int[] { 20, 80 })
    );
  }

  @Override
  protected void initialize() {
    sumModel = new CountingReport(session);
    
    // 集計範囲リストを得る
    spanList = TerminalPreference.getForCurrentTerminal(session, CountingSpan.AList.class);
    // 集計期間選択する
    spanListComp.setItems(new ArrayConverter<CountingSpan, String>(String.class) {
      @Override
      public String convert(CountingSpan span) {return span.getTitle();}
    }.convertToArray(spanList.getSpans()));
    spanListComp.addListener(SelectList.SelectionInfo.class, this, "spanSelection");
     
    // 保存された集計範囲を復帰する
    setting = TerminalPreference.getForCurrentTerminal(session, Setting.class);
    if (log.isTraceEnabled()) log.trace("sessionSet " + setting);

    if (setting.countingSpanNumber != null) {
      // 存在する集計範囲のみ、復帰する
      int index = spanList.indexOfNumber(setting.countingSpanNumber);
      if (index >= 0) {
        // The list selection and the model update run later on the UI thread, after initialize has
        // returned.
        SwtUtils.invokeLater(new Runnable() {
          @Override
          public void run() {
            spanListComp.select(index);
            selectSpan(index);
          }
        });
      }
    }
  }
  
  @Override
  protected void recordChanged() {
    sumModel.setTargetGoods(record);
    // With no goods the panel is disabled, and enabledChanged also disables the span list.
    setEnabled(record != null);
    reset();
  }

  @Override
  protected void refreshView() {
    sumModel.setTargetGoods(record);
    reset();
  }
  
  @MethodAnnotation
  public void spanSelection(SelectList.SelectionInfo e) {
    selectSpan(e.index);    
  }
  
  private void selectSpan(int index) {
    // A negative index clears the model's span but keeps the saved setting unchanged.
    if (index < 0) {
      sumModel.setCountingSpan(null);
    } else {
      CountingSpan countingSpan = spanList.getSpan(index);    
      sumModel.setCountingSpan(countingSpan);
  
      // 集計範囲を保存する
      setting.countingSpanNumber = countingSpan.number;
      if (log.isTraceEnabled()) log.trace("saving " + setting);
      // Each selection is saved at once, so the next initialize on this terminal restores it.
      TerminalPreference.setForCurrentTerminal(session, setting);
    }
    reset();
  }
  
  
  @Override
  protected void enabledChanged() {
    spanListComp.setEnabled(enabled);
  }

  private void reset() {
    // 集計範囲を得る
    CountingSpan countingSpan = sumModel.getCountingSpan();
    // With no span only the columns are cleared; the old chart is left as it was.
    if (countingSpan == null) {
      sumTable.setColumns(new StringTable.Column[] {});
      return;
    }
    int numWidth = 80;
    ArrayList<StringTable.Column> columnList = new ArrayList<>();
    columnList.add(new StringTable.Column("項目", 60, 1));
    columnList.add(new StringTable.Column("合計", numWidth, 2));
    // Makes one title per period of the span. Their count n sets both the extra columns and the
    // cell indexes 0..n-1 read below.
    String[] dateStrings = com.cm55.gs.db.counting.SalesSumBase.makeTitles(
      countingSpan.getSumRange(),
      countingSpan.getSpanValues()
    );
    for (int i = 0; i < dateStrings.length; i++) {
      String s = dateStrings[i];
      columnList.add(new StringTable.Column(s, numWidth, 2));
    }
    this.sumTable.setColumns(columnList.toArray(new StringTable.Column[0]));
    
    ReportRow sumRow = sumModel.getTable();
    
    ArrayList<String> valueList = new ArrayList<>();
    // Each summary item becomes one line: its description, the total, then n period cells. Values
    // are laid out row by row. For example, with n = 3 each line holds 5 values, and the 8 items
    // give 40.
    for (SummaryItem element: new SummaryItem[] {
      SummaryItem.SALES_QUANTITY,
      SummaryItem.SALES_INC,
      SummaryItem.COST,
      SummaryItem.GROSS_PROFIT,
      SummaryItem.PROFIT_RATE,
      SummaryItem.CUSTOMERS,
      SummaryItem.BUYING_EXC,
      SummaryItem.BUYING_QUANTITY
    }) {
      valueList.add(element.desc);
      valueList.add(sumRow.getTotal().format(element));
      for (int i = 0; i < dateStrings.length; i++) {
        valueList.add(sumRow.getCell(i).format(element));
      }
    }
    if (valueList.size() > 0) {
      this.sumTable.setValues(valueList.toArray(new String[0]));
      chartPanel.setChartModel(sumModel.buildChartModel());
    }
  }
  
  /**
   * セットアップ保存
   */
  @Bean
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public Integer countingSpanNumber;
    @Override
    public String toString() {return "countingSpanNumber:" + countingSpanNumber;}
  }
  
  private Setting setting;
 
  public static class SumChartPage extends GoodsRecordPanel implements ValueConsumer {
    public SumChartPage(Control parentComposite) {
      super(parentComposite, "集計・グラフ", new CountingSpanSumPanel());
    }
  }
}
