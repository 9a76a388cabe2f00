/*
 * Builds a chart of sales figures over time for the goods IDs returned by rankGoods, one row per
 * goods and one column per date of timeDomain. A single grouped query over the goods summary
 * table, limited to the inherited sumRange and timeDomain, yields quantity, sales, gross profit,
 * customers and cost for each date and goods. Each result is added to that goods' row holder in
 * the column for its date. The holders are then added to the chart in the order of the ranked ID
 * list.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefs;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品売上動向レポート
 */
public class GoodsSalesReport extends GoodsRanking<GoodsSalesReport> {

  private static final Logger log = LogFactory2.getLogger(GoodsSalesReport.class);

  public GoodsSalesReport(Session session) {
    super(session);
  }

  public SampleChart<String, Goods> getGoodsSalesChartModel() {

    // 対象商品のIDリストを得る。
    List<Long> goodsList = rankGoods();

    // With no target goods no chart is built, so callers must handle a null result.
    if (goodsList.size() == 0) return null;

    if (log.isTraceEnabled()) {
      log.trace("goodsList " + goodsList.size());
      for (Long l : goodsList)
        log.trace(" " + l);
    }

    // The same five ValueDef instances are later passed to addCellValue, so cell values are keyed
    // by these objects.
    ValueDef vd_amount = new ValueDef("\u6570\u91cf");
    ValueDef vd_sales = new ValueDef("\u58f2\u4e0a(\u8fbc)");
    ValueDef vd_grossProfit = new ValueDef("\u7c97\u5229");
    ValueDef vd_customers = new ValueDef("\u306e\u3079\u5ba2\u6570");
    ValueDef vd_cost = new ValueDef("\u539f\u4fa1(\u5225)");

    ValueDefs valueDefs = new ValueDefs(vd_amount, vd_sales,
      vd_grossProfit, vd_customers, vd_cost);

    // The anonymous subclass makes each row label the goods code, a separator and the full name.
    SampleChart<String, Goods> chartModel = new SampleChart<String, Goods>(
      "\u5546\u54c1\u58f2\u4e0a\u52d5\u5411", timeDomain, valueDefs) {
      @Override
      public String formatSample(Goods dg) {
        return dg.gds_code + "\uff1a" + dg.getFullName();
      }
    };

    // Maps goods ID to its row holder, so several dates for one goods land in a single row.
    Map<Long, SampleChart<String, Goods>.RowHolder> dgChartMap = new HashMap<>();

    // The range is inlined as its ordinal. The goods ID array is passed in the position of the ([)
    // marker, ahead of the two date bounds for the ? placeholders.
    String sql = "select sgs_date,sgs_goods_id,"
      + " sum(sgs_quantity)" + ", sum(sgs_sales_price)"
      + ", sum(sgs_gross_profit)" + ", sum(sgs_customers)"
      + ", sum(sgs_cost_price)"
      + " from gs_sales_goods_sum"
      + " where sgs_range=" + sumRange.ordinal()
      + " and sgs_goods_id in ([)"
      + " and sgs_date between ? and ?"
      + " group by sgs_date,sgs_goods_id";

    if (log.isTraceEnabled())
      log.trace("sql:" + sql);

    // Closed in finally so the result is released even if reading a row throws.
    QueryResult qr = session.executeQuery(sql, goodsList.toArray(), timeDomain.getStart(), timeDomain.getEnd());
    try {
      while (qr.next()) {
        EDate date = qr.getEDate(0);
        Long goodsId = (Long)qr.getObject(1);
        Double amount = qr.getDouble(2);
        Double sales = qr.getDouble(3);
        Double grossProfit = qr.getDouble(4);
        Double customers = qr.getDouble(5);
        Double cost = qr.getDouble(6);

        if (log.isTraceEnabled()) {
          log.trace(date + ","
            + ((Goods)session.findById(goodsId)).getFullName()
            + "," + amount + "," + sales + ","
            + grossProfit + "," + customers + "," + cost);
        }

        SampleChart<String, Goods>.RowHolder dgCore = dgChartMap.get(goodsId);
        if (dgCore == null) {
          dgCore = chartModel.new RowHolder();
          dgChartMap.put(goodsId, dgCore);
        }
        // The date is mapped to its column index in timeDomain.
        int col = timeDomain.indexOfDate(date);
        dgCore.addCellValue(col, vd_amount, amount);
        dgCore.addCellValue(col, vd_sales, sales);
        dgCore.addCellValue(col, vd_grossProfit, grossProfit);
        dgCore.addCellValue(col, vd_customers, customers);
        dgCore.addCellValue(col, vd_cost, cost);
      }
    }
    finally {
      qr.close();
    }

    try {
      
      // goodsListの順で行を追加する。
      for (Long id: goodsList) {
        SampleChart<String, Goods>.RowHolder o = dgChartMap.get(id);
        // A goods with no rows in the query still gets an empty holder, so every listed goods
        // appears once and in list order.
        if (o == null) o = chartModel.new RowHolder();
        o.setObject((Goods)session.findById(id));
        chartModel.addRow(o);
      }
      return chartModel;
    } catch (SampleChart.OverflowException e) {
      // 溢れた分は無視する
    }
    // Reached only after OverflowException; rows added before the overflow stay in the chart and
    // the rest are dropped.
    return chartModel;
  }

}
