/*
 * A panel that shows, for one class-tree node and a chosen month span, four SummaryItem figures
 * per report row compared with the year before, with growth rates and two charts. Picking a node
 * in HandlerGoodsPanel pushes the tree and node into the SalesTrendReport and calls reset. reset
 * computes the rows under a progress dialog, rebuilds the columns and flattens the rows into
 * strings for the table, then redraws the charts. The month span comes from the per-terminal
 * Setting, and a newly chosen span is saved back before recomputing. bindComponents creates
 * sumModel and setting, so node events and monthSelection rely on it having run.
 */
package com.cm55.gs.swt.sum;

import com.cm55.ui.AlternatingColors;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ColorProvider;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.RightAligned;
import com.cm55.ui.Task;
import com.cm55.gs.bl.sales.SummaryItem;
import com.cm55.gs.bl.sales.ReportCell;
import com.cm55.gs.bl.sales.SalesTrendReport;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.tspan.SpanMode;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.chart.ChartPanel2;
import com.cm55.gs.swt.chart.RateChartPanel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.detail.HandlerGoodsPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel;
import com.cm55.gs.swt.chart.ChartPanelItem;
import com.cm55.gs.swt.period.month.MonthSpanDialog;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 売上集計を表示する。
 * 
 * ＜期間＞ この期間の前年が自動的に追加される。
 */
public class AchievePrediction extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(AchievePrediction.class);
  /**
   * Source of class-tree selections; each selection event recomputes the report.
   */
  private HandlerGoodsPanel nodePanel;

  @FieldMarker public Label2 monthLabel;
  @FieldMarker public StringTable sumTable;
  @FieldMarker public Label warningLabel;
  @FieldMarker public ChartControlPanel chartControlPanel;

  /**
   * Null until bindComponents runs; ChartControlPanel checks for null before drawing.
   */
  private SalesTrendReport sumModel;
  /**
   * Loaded per terminal in bindComponents; monthSelection changes it and writes it back.
   */
  private Setting setting;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/counting/AchievePrediction.html");
  }

  public AchievePrediction() {

    // The string names given to NamedLabel, Bind and LabelItem below match the @FieldMarker fields
    // of the same name, which bindComponents and reset then use.
    addChild(nodePanel = new HandlerGoodsPanel());
    addChild(chartControlPanel = new ChartControlPanel());

    // 期間選択
    Item2 monthItem = new BorderAttachments.HorizontalAttachments(
        new UDButton(null, "設定", "monthSelection"),
        new NamedLabel("monthLabel", ""), null);

    // The third UDButton argument matches a method of this class, such as export or
    // monthSelection.
    Item2 buttonsItem = new ItemGroup(
        chartControlPanel.toItem(),
        new UDButton(null, "ｴｸｽﾎﾟｰﾄ", "export")
      );
    
    // Weights 30 and 70 split the width between the class selector and the summary side.
    panelItem = new ControllerItem(this, 
      new WeightedColumnGroup(new Item2[] {
        // 分類選択
        new TextItem(null, "分類選択", nodePanel.toItem()),
        // 集計表
        new BorderAttachments.VerticalAttachments(
          new TextItem(null, "集計月範囲", monthItem),
          new TextItem(null, "集計",
            new BorderAttachments.VerticalAttachments(null, 
              new Bind("sumTable", StringTable.class),
              new ItemList(
                new LabelItem("warningLabel", ""),
                new RightAligned(buttonsItem)))), 
          null),  
      }, new int[] {30, 70}));   

  }


  @Override
  protected void bindComponents() {
    // Falls back to Setting's default span when this terminal has nothing stored.
    setting = TerminalPreference.getForCurrentTerminal(session, Setting.class);
    nodePanel.addListener(TreeNodeSelectPanel.NodeSelectionEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(TreeNodeSelectPanel.NodeSelectionEvent e) {
        if (log.isTraceEnabled())
          log.trace("nodeSelectPanel event " + e);
        // The tree is set before the top node; only the first selected node is used, and an empty
        // selection keeps the previous top node.
        sumModel.setClassTree(e.classTree);
        if (e.selectedNodes.length > 0)
          sumModel.setTopNode(e.selectedNodes[0]);
        // On a duplicatable tree one item can sit under several nodes, so summed totals count it
        // more than once.
        if (e.classTree.ctr_duplicatable) {
          warningLabel.setText("※重複可能分類です。合計値が重複しているため正しくありません");
        } else {
          warningLabel.setText("");
        }
        reset();
      }
    });

    sumModel = new SalesTrendReport(session);
    sumModel.setMonthSpan(setting.monthSpan);
    monthLabel.setText("" + setting.monthSpan);
    setColumns();
  }

  @MethodAnnotation
  public void monthSelection(SelectionEvent e) {
    // The dialog allows at most 12 months; a null result means the user cancelled, and nothing
    // changes.
    MonthSpan newSpan = 
      new MonthSpanDialog(getShell(), SpanMode.BOTH)
        .setMaxMonths(12)
        .open(session, null);
    if (newSpan == null)
      return;
    monthLabel.setText(newSpan.toString());
    sumModel.setMonthSpan(newSpan);
    setting.monthSpan = newSpan;
    // A DbException while saving is caught, so the new span still applies to this panel even if it
    // is not stored.
    try {
      TerminalPreference.setForCurrentTerminal(session, setting);
    } catch (DbException t) {
    }
    reset();
  }

  @MethodAnnotation
  public void export(SelectionEvent e) {
    
  }
  
  /** 月範囲の列を作る。表は分類を選ぶまで空だが、窓は列の幅で開く */
  private void setColumns() {
    // Five fixed columns come first, then three per month: that month a year earlier, the month
    // itself, and its growth rate. A three-month span gives 5 + 3 × 3 = 14 columns.
    int numericWidth = 80;
    ArrayList<StringTable.Column> colList = new ArrayList<>();
    colList.add(new StringTable.Column("名称", 200, 0));
    colList.add(new StringTable.Column("項目", 60, 1));
    colList.add(new StringTable.Column("前年分計", numericWidth, 2));
    colList.add(new StringTable.Column("月範囲計", numericWidth, 2));
    colList.add(new StringTable.Column("成長率", numericWidth, 2));
    MonthSpan monthSpan = sumModel.getMonthSpan();
    
    // The end month is included because the test is <= 0.
    for (YearMonth mo = monthSpan.getStart(); mo.compareTo(monthSpan.getEnd()) <= 0; mo = mo.addMonths(1)) {
      colList.add(new StringTable.Column(new YearMonth(mo.getYear() - 1, mo.getMonth()).toString(), numericWidth, 2));
      colList.add(new StringTable.Column(mo.toString(), numericWidth, 2));
      colList.add(new StringTable.Column("成長率", numericWidth, 2));
    }
    
    sumTable.setColumns(colList.toArray(new StringTable.Column[] {}));
  }

  private void reset() {
    try {
      // If the task is cancelled, ProgressException shows an alert and returns, so the table and
      // charts keep their earlier contents.
      new ProgressDialog(getShell(), "集計中", true).run(new Task() {
        @Override
        public Object execute(ProgressTracker info) {
          sumModel.ensureRows(info);
          return null;
        }
      });
    } catch (ProgressTracker.ProgressException k) {
      SwtUtils.showAlert((Control) getShell(), "集計は中止されました");
      return;
    }

    // Columns are rebuilt after the rows, because the span may have changed since the last build.
    setColumns();
    
    // 項目集合
    EnumSet<SummaryItem> elements = EnumSet.of(
      SummaryItem.SALES_INC, SummaryItem.COST, 
      SummaryItem.CUSTOMERS, SummaryItem.GROSS_PROFIT);

    sumTable.setColorProvider(new ColorProvider() {
      int elementSize = elements.size();
      @Override
      public Color colorAt(int row) {
        row = row / elementSize;
        return AlternatingColors.ROW_COLORS[row % AlternatingColors.ROW_COLORS.length]; 
      }});
    
    ArrayList<String> dataList = new ArrayList<>();
    for (int x = 0;x < sumModel.getRowCount(); x++) {
     var row = sumModel.getRow(x);
     // The row name goes only on the first line of each group; the later lines get an empty cell.
     boolean lineTitleOutput = false;
     // Lines follow the declaration order of SummaryItem. Only elements in the set are
     // output.
     for (SummaryItem element: SummaryItem.values()) {
       if (!elements.contains(element)) continue;
       if (!lineTitleOutput) {
         dataList.add(row.getIndentedName());
         lineTitleOutput = true;
       } else {
         dataList.add("");
       }
       dataList.add(element.desc);
       // Index 1 gives the year-earlier value, and the one-argument format fills the range-total
       // column.
       dataList.add(row.getTotal().format(element, 1));
       dataList.add(row.getTotal().format(element));
       
       // 成長率
       double lastYear = row.getTotal().get(element, 1);
       double thisYear = row.getTotal().get(element, 0);
       // A year-earlier value of zero shows "----" and avoids dividing by zero. Last year 200 and
       // this year 250 give (50 / 200) × 100 = 25, shown as "25%"; this year 150 gives "-25%".
       if (lastYear == 0) {
         dataList.add("----");
       } else {
         int value = (int)Math.round(
           (thisYear - lastYear) / lastYear * 100.0);
         dataList.add(value + "%");
       }
       
       // Each cell adds three strings in the same order as the three per-month headers made by
       // setColumns.
       for (ReportCell cell:row.ensureCells(sumModel.getColumnCount())) {
         // 前年       
         dataList.add(cell.format(element, 1));
         dataList.add(cell.format(element));
         // 成長率
         double lastYear1 = cell.get(element, 1);
         double thisYear1 = cell.get(element, 0);
         if (lastYear1 == 0) {
           dataList.add("----");
         } else {
           int value = (int)Math.round(
             (thisYear1 - lastYear1) / lastYear1 * 100.0);
           dataList.add(value + "%");
         }
       }       
     }
    }
    sumTable.setData( dataList.toArray(new String[] {}));
    // The charts are redrawn after the table data is set, and only for chart panels that are
    // present.
    chartControlPanel.showCharts();
  }


  /**
   * Inner class that reads the outer sumModel. Its two chart items each set a window title and
   * draw when opened, and showCharts redraws both. Each show method returns early when the model
   * is null or getPanel returns null.
   */
  public class ChartControlPanel extends BasePanel {

    private ChartPanelItem totalPanel;
    private ChartPanelItem detailPanel;

    public ChartControlPanel() {
      addChild(totalPanel = new ChartPanelItem("合計推移", ChartPanel2.Factory.class) {
        @Override
        protected void onOpen() {
          window.setTitle("合計推移");
          showTotalTransition();
        }
      });

      addChild(detailPanel = new ChartPanelItem("詳細推移", RateChartPanel.Factory.class) {
        @Override
        protected void onOpen() {
          window.setTitle("詳細推移");
          showDetailTransition();
        }
      });

      panelItem = new ControllerItem(this, new ItemGroup(
        totalPanel.toItem(),
        detailPanel.toItem())); 
      
    }

    @Override
    protected void bindComponents() {}

    public void showCharts() {
      if (log.isTraceEnabled()) log.trace("mayShowCharts");
      showTotalTransition();
      showDetailTransition();
    }


    public void showTotalTransition() {
      if (sumModel == null) return;
      ChartPanel2 panel = (ChartPanel2)totalPanel.getPanel();
      if (panel == null)
        return;
      if (log.isTraceEnabled()) 
        log.trace("showTotalTransition");
      // Replaces the chart with a fresh year-comparison chart built from the current model.
      panel.setChart(sumModel.createYearComparisonChart());
    }
   
    public void showDetailTransition() {
      if (sumModel == null) return;
      RateChartPanel panel = (RateChartPanel)detailPanel.getPanel();
      if (panel == null)
        return;
      if (log.isTraceEnabled()) 
        log.trace("showTransition");
      // The detail chart takes a model object instead of a finished chart.
      panel.setModel(sumModel.getGeneralChartModel());
    }
    
  }

  /**
   * Holds the stored month span. By default the span runs from five months before the current
   * month through the current month, six months in all.
   */
  @Bean
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public MonthSpan monthSpan;

    public Setting() {
      YearMonth thisMonth = new YearMonth();
      monthSpan = new MonthSpan(thisMonth.addMonths(-5), thisMonth);
    }
  }
  
  /**
   * Registers the panel under its window title with a new AchievePrediction instance.
   */
  public static class AchievePredictionFactory extends PanelFactory<AchievePrediction> {
    public AchievePredictionFactory(Control parentControl) {
      super(parentControl, "実績・予測", new AchievePrediction());
    }
  }
}
