/*
 * Produces a per-period sales and purchase report for one goods item, plus a chart of it.
 * setCountingSpan and setTargetGoods drop the cached ReportRow. getTable and buildChartModel both
 * call build, which recreates the row only when none is cached. build queries the sales sums and
 * buying sums by date for the goods over the span, then fills one cell per period title column.
 * buildChartModel turns those cells into a bar series of amounts and a line series of counts over
 * the same period titles.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.Counting;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.db.counting.SalesSumBase;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.MultiChart;
import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ChartType;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 仕入・販売統計
 */
public class CountingReport
{
  private static final Logger logger = LogFactory2.getLogger(CountingReport.class);

  private Session session;

  private CountingSpan countingSpan;

  private Goods targetGoods;

  private ReportRow table;

  public CountingReport(Session session)
  {
    this.session = session;
  }

  public void setCountingSpan(CountingSpan countingSpan)
  {
    this.countingSpan = countingSpan;
    // Discarding the row makes the next getTable or buildChartModel recompute it for the new span.
    this.table = null;
  }

  public CountingSpan getCountingSpan() { return countingSpan; }

  /**
   * @param targetGoods
   */
  public void setTargetGoods(Goods targetGoods)
  {
    this.targetGoods = targetGoods;
    // Same invalidation as for the span, so a new goods item is never shown with the old figures.
    this.table = null;
  }

  public ReportRow getTable()
  {
    build();
    return table;
  }

  private void build()
  {
    // 既に設定済みなら何もしない
    if (table != null) return;
    // 情報が完全なら生成する
    if (countingSpan == null || targetGoods == null) {
      // 設定不完全な場合は行なし
      table = new ReportRow("集計");
      return;
    }

    // 見出し列
    String[] titles = SalesSumBase.makeTitles(countingSpan.getSumRange(), countingSpan.getPeriod());

    // 販売集計
    Counting.CountingStore salesStore = session.getStore(Counting.class);
    // Both sum arrays are indexed by the title column below, so each must have at least as many
    // entries as titles. A null entry means that period has no data, and that cell gets no values
    // for those items.
    Counting.SalesSumValue[] salesSum = salesStore.sumByDate(targetGoods.f_id, countingSpan);

    // 仕入集計
    BuyingGoodsSum.BuyingGoodsSumDao buyingStore = session.getStore(BuyingGoodsSum.class);
    BuyingGoodsSum.BuyingSumValue[] buyingSum = buyingStore.sumByDate(targetGoods.f_id, countingSpan);

    if (logger.isTraceEnabled()) logger.trace("titles:"+titles.length+", salesSum:"+salesSum.length+", buyingSum:"+buyingSum.length);

    table = new ReportRow("集計");
    // Each title is one column: with three titles, cells 0, 1 and 2 receive the sales and buying
    // values of the matching array entries.
    for (int col = 0; col < titles.length; col++) {
      ReportCell sumCell = table.getCell(col);
      if (salesSum[col] != null) {
        sumCell.add(SummaryItem.SALES_INC, salesSum[col].salesPrice);
        sumCell.add(SummaryItem.COST, salesSum[col].costPrice);
        sumCell.add(SummaryItem.CUSTOMERS, salesSum[col].customers);
        sumCell.add(SummaryItem.GROSS_PROFIT, salesSum[col].grossProfit);
        sumCell.add(SummaryItem.SALES_QUANTITY, salesSum[col].quantity);
      }
      if (buyingSum[col] != null) {
        sumCell.add(SummaryItem.BUYING_EXC, buyingSum[col].price);
        sumCell.add(SummaryItem.BUYING_QUANTITY, buyingSum[col].quantity);
      }
    }
  }

  /**
   * チャートデータを生成する
   * @return
   */
  public MultiChart<String> buildChartModel() {

    // 構築する
    build();

    // When the built row holds no cells, no chart is made and null is returned.
    if (table.getCells().length == 0) return null;

    // 年月領域
    Domain<String> domain = new Domain<>("年月", SalesSumBase.makeTitles(countingSpan.getSumRange(), countingSpan.getPeriod()));
    MultiChart<String> model = new MultiChart<>("推移", domain);
    ValueDef valueDef = new ValueDef("金額");
    SampleChart<String, String> rangeModel = new SampleChart<>(null, domain, new ValueDefs(valueDef));

    // The four series in this chart share the single value definition 金額, so sales, cost, gross
    // profit and buying amount are drawn against one amount axis as bars.
    int sampleRow = 0;
    rangeModel.setSample(sampleRow, "売上(込)");
    for (int col = 0; col < domain.count(); col++) {
      rangeModel.addCellValue(sampleRow, col, valueDef, table.getCell(col).getValue(SummaryItem.SALES_INC));
    }

    sampleRow = 1;
    rangeModel.setSample(sampleRow, "原価(別)");
    for (int col = 0; col < domain.count(); col++) {
      rangeModel.addCellValue(sampleRow, col, valueDef, table.getCell(col).getValue(SummaryItem.COST));
    }

    sampleRow = 2;
    rangeModel.setSample(sampleRow, "粗利");
    for (int col = 0; col < domain.count(); col++) {
      rangeModel.addCellValue(sampleRow, col, valueDef, table.getCell(col).getValue(SummaryItem.GROSS_PROFIT));
    }

    sampleRow = 3;
    rangeModel.setSample(sampleRow, "仕入額(別)");
    for (int col = 0; col < domain.count(); col++) {
      rangeModel.addCellValue(sampleRow, col, valueDef, table.getCell(col).getValue(SummaryItem.BUYING_EXC));
    }
    model.addSeries(rangeModel, ChartType.BAR);

    // 顧客数
    ValueDef valueDef1 = new ValueDef("客数・数量");
    // Customers, sales quantity and buying quantity go into a second chart with its own value
    // definition, added as a line series beside the amount bars.
    SampleChart<String, String> quantityModel = new SampleChart<>(null, domain, new ValueDefs(valueDef1));

    int index;

    index=0;
    quantityModel.setSample(index, "客数");
    for (int col = 0; col < domain.count(); col++) {
      quantityModel.addCellValue(index, col, valueDef1,
          table.getCell(col).getValue(SummaryItem.CUSTOMERS));
    }

    index++;
    quantityModel.setSample(index, "売上数量");
    for (int col = 0; col < domain.count(); col++) {
      quantityModel.addCellValue(index, col, valueDef1,
          table.getCell(col).getValue(SummaryItem.SALES_QUANTITY));
    }

    index++;
    quantityModel.setSample(index, "仕入数量");
    for (int col = 0; col < domain.count(); col++) {
      quantityModel.addCellValue(index, col, valueDef1,
          table.getCell(col).getValue(SummaryItem.BUYING_QUANTITY));
    }
    ++index;
    model.addSeries(quantityModel, ChartType.LINE);

    return model;

  }
}
