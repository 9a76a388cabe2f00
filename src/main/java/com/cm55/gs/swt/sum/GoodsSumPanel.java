/*
 * Shows the per-goods part of a bargain summary. A multi-select grid lists the model's goods slots
 * with their discount value and totals, and a label below it shows the sum over all slots. The
 * lower area shows the selected slot's day-by-day table and its chart. The model arrives through
 * setSummary and must be set before reset or any selection. reset sizes the grid, clears the
 * selection and the details, and recomputes the grand total. Grid selection events lead to
 * showRow, which fills the details and fires a changed-record notice for the selected goods on the
 * Goods store. selectGoods only sets the grid selection by row index.
 */
package com.cm55.gs.swt.sum;

import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.sales.BargainAchieveModel;
import com.cm55.gs.bl.sales.ReportCell;
import com.cm55.gs.bl.sales.ReportRow;
import com.cm55.gs.bl.sales.SummaryItem;
import com.cm55.gs.db.counting.SalesSumBase;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.chart.ChartPanel2;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;

import java.util.ArrayList;

public class GoodsSumPanel extends BasePanel {
  
  private static final Logger logger = LogFactory2.getLogger(GoodsSumPanel.class);

  private BargainAchieveModel summary;
  
  @FieldMarker public GridControl2 goodsGrid;
  
  private GoodsInfoPanel goodsSelector;
  
  @FieldMarker public Label2 grandTotalLabel;
  
  @FieldMarker public StringTable sumTable;
  
  @FieldMarker public ChartPanel2 chartPanel;
  private static final String sampleValue = "1234567890";

  public GoodsSumPanel() {
    
    addChild(goodsSelector = new GoodsInfoPanel());
    addChild(chartPanel = new ChartPanel2());
    
    // Upper part: the goods grid fills the space, and the goods info panel and grand-total label
    // are attached below it.
    Item2 allItem = new VerticalAttachments(
      null,   
      new Bind("goodsGrid", GridControl2.class),
      new HorizontalAttachments(goodsSelector.getItem(),
        new NamedLabel("grandTotalLabel", ""),
        null
      )
    );
    // The lower part splits 30 to 70 between the day table and the chart. The whole panel splits
    // the same way between the upper and lower parts.
    Item2 eachItem = new WeightedRowGroup(
      new Item2[] {
        new Bind("sumTable", StringTable.class),
        chartPanel.getItem()
      },
      new int[] { 30, 70 }
    );
    
    panelItem = 
    new ControllerItem(this, 
      new WeightedRowGroup(
        new Item2[] { allItem, eachItem },
        new int[] { 30, 70 }
      )
    );
  }
  
  @Override
  protected void setup() {

    goodsGrid.setMultiSelect(true);
    // Each column looks up the model again by row index through getSlot, so the grid's row count
    // has to match slotCount. reset keeps the two equal.
    goodsGrid.setColumns(new GridControl.Column[] {
      new GridControl.NumberColumn("ｺｰﾄﾞ", "コード 　") {@Override protected Number getNumber(int row) {
        return summary.getSlot(row).getGoods().gds_code;
      }},
      new GridControl.Column("商品", null) {@Override protected String getCellText(int row) {
        return summary.getSlot(row).getGoods().getFullName();
      }},
      new GridControl.RightAlignedColumn("期間値", sampleValue) {@Override protected String getCellText(int row) {
        // 対応する日替わりが単一でなければnull
        Integer discountValue = summary.getSlot(row).getDiscount(); 
        // 単一でなかったら無視
        if (discountValue == null) return "(集合商品)";
        // 対応する日替わり値
        return new StringBuilder().append(discountValue).toString();
      }},      
      new GridControl.RightAlignedColumn("売上(込)", sampleValue) {@Override protected String getCellText(int row) {
        return summary.getSlot(row).toCell().format(SummaryItem.SALES_INC);
      }},
      new GridControl.RightAlignedColumn("売上数量", sampleValue) {@Override protected String getCellText(int row) {
        return summary.getSlot(row).toCell().format(SummaryItem.SALES_QUANTITY);
      }},
      new GridControl.RightAlignedColumn("原価(別)", sampleValue) {@Override protected String getCellText(int row) {
        return summary.getSlot(row).toCell().format(SummaryItem.COST);
      }},
      new GridControl.RightAlignedColumn("粗利", sampleValue) {@Override protected String getCellText(int row) {
        return summary.getSlot(row).toCell().format(SummaryItem.GROSS_PROFIT);
      }},
      new GridControl.RightAlignedColumn("粗利率", sampleValue) {@Override protected String getCellText(int row) {
        return summary.getSlot(row).toCell().format(SummaryItem.PROFIT_RATE);
      }},
      new GridControl.RightAlignedColumn("客数", sampleValue) {@Override protected String getCellText(int row) {
        return summary.getSlot(row).toCell().format(SummaryItem.CUSTOMERS);
      }},
      new GridControl.TextColumn("日替", "日替　") {@Override protected String getCellText(int row) {
        // Shows a mark only when the slot's active flag is set, and leaves the cell empty
        // otherwise.
        return (summary.getSlot(row).active) ? "有" : "";
      }},
    });
    // Grid selection events are routed by method name to goodsSelection.
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
    
    
    grandTotalLabel.setAlignment(SWT.RIGHT);
  }
   
  /**
   * Only stores the model. Callers must follow with reset to refresh the grid and the total.
   */
  public void setSummary(BargainAchieveModel summary) {
    this.summary = summary;
  }
  
  public void reset() {
    
    // 行を設定
    goodsGrid.setRowCount(summary.slotCount());
    
    // 選択を解除
    goodsGrid.setSelection(-1, -1);
    // Passing -1 clears the day table and the chart, matching the cleared grid selection.
    showRow(-1);
    
    // 総計を表示
    ReportCell total = summary.sumSlots();
    // The grand total is built from a single cell summed over all slots, formatted once for each
    // metric.
    grandTotalLabel.setText("売上(込)：" + total.format(SummaryItem.SALES_INC) +
      "　客数：" + total.format(SummaryItem.CUSTOMERS) +
      "　原価：" + total.format(SummaryItem.COST) +
      "　粗利：" + total.format(SummaryItem.GROSS_PROFIT) +
      "　粗利率：" + total.format(SummaryItem.PROFIT_RATE));
  }

  @MethodAnnotation
  public void goodsSelection(GridEvents.GridSelectionEvent e) {
    showRow(e.row);
  }
  
  public void selectGoods(Goods goods) {
    // Looks up the slot by the goods' f_id. A negative index leaves the current selection
    // unchanged.
    int index = summary.indexOfGoods(goods.f_id);
    if (index >= 0) {
      // Selects the found row at column 0.
      goodsGrid.setSelection(index, 0);
    }
  }

  /**
   * Fills the details for one slot. A negative row empties the table by giving it no columns and
   * clears the chart.
   */
  private void showRow(int row) {
    // 選択されていたら、日替わりと商品を検索・表示する
    if (row < 0) {
      sumTable.setColumns(new StringTable.Column[0]);
      chartPanel.setChart((MultiChart)null);
      return;
    }
    
    BargainAchieveModel.GoodsSlot slot = summary.getSlot(row);
    Goods goods = slot.getGoods();
    {
      // Fires a changed-record notice for the selected goods on the Goods store, with this panel
      // as the source.
      Goods.GoodsStore store = stores.get(Goods.class);
      store.fireChangedRecord(this, goods);
    }
    
    int numericWidth=80;
    ArrayList<StringTable.Column>colList =new ArrayList<>();
    // Columns are a label column, a total column, then one column per day title of the counting
    // span. For example, a 3-day span gives 5 columns.
    colList.add(new StringTable.Column("項目", 60, 1));
    colList.add(new StringTable.Column("合計", numericWidth, 2));
    DateSpan dateSpan = summary.getSpan();
    String []titles = SalesSumBase.makeTitles(SumRange.DAY, dateSpan);
    for (int i=0;i<titles.length;i++){
      colList.add(new StringTable.Column(titles[i], numericWidth, 2));
    }
    sumTable.setColumns(colList.toArray(new StringTable.Column[0]));

    //显示
    ArrayList<String> dataList =new ArrayList<>();
    // The table is filled as one flat list, row by row. Each row holds a label, then a total, then
    // one entry per day. The daily-value row leaves its total cell empty.
    dataList.add("日替･時限");
    dataList.add("");
    // One entry per day: empty when the day has no value, the value itself when it has one, and a
    // marker text when it has several.
    Integer[][] specials = summary.getSlot(row).getDailyValues();
    for (int i=0;i<specials.length;i++){
      if (specials[i]==null||specials[i].length==0){
        dataList.add("");
      }else if (specials[i].length==1){
        dataList.add(""+specials[i][0]);
      }else {
        dataList.add("※複数値");
      }
    }

    // Six metric rows follow the daily-value row, in this order, each labelled with the metric's
    // desc.
    SummaryItem []elements ={
        SummaryItem.SALES_INC,SummaryItem.SALES_QUANTITY,SummaryItem.COST,
        SummaryItem.GROSS_PROFIT,SummaryItem.PROFIT_RATE,SummaryItem.CUSTOMERS};
    // Cell i of the sum row lines up with day title i, and getTotal fills the total column.
    ReportRow sumRow = summary.getSlot(row).buildSumRow();
    for (SummaryItem element:elements){
      dataList.add(element.desc);
      dataList.add(sumRow.getTotal().format(element));
      for (int i=0;i<titles.length;i++){
        dataList.add(sumRow.getCell(i).format(element));
      }
    }
    if (dataList.size()>0){
      sumTable.setData(dataList.toArray(new String[0]));
    }
    
    
    //图表
    chartPanel.setChart(summary.getSlot(row).buildChart());
  }

}
