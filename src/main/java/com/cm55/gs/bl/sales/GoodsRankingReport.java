/*
 * Builds a chart of the ranked goods across the time domain. buildModel calls rankGoods, then runs
 * one query that sums quantity, sales, gross profit, customers and cost for each of those goods
 * and each date. Each result row goes into that goods item's row holder, both as the cell of its
 * date column and into the row values. The holders are then added to the chart in ranking order,
 * with an empty holder for any ranked goods item that had no sales rows.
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
 * 商品のランキング
 */
public class GoodsRankingReport extends GoodsRanking<GoodsRankingReport> {
  private static final Logger logger = LogFactory2.getLogger(GoodsRankingReport.class);

  public GoodsRankingReport(Session session) {
    super(session);
  }

  public SampleChart<String, Goods> buildModel()
  {
    // ランキングを求める
    List<Long> goodsList = rankGoods();

    if (logger.isTraceEnabled()) logger.trace("goodsList "+goodsList.size());

    // 値定義
    ValueDef quantityDef=new ValueDef("数量");
    ValueDef salesDef=new ValueDef("売上(込)");
    ValueDef profitDef=new ValueDef("粗利");
    ValueDef customerDef=new ValueDef("のべ客数");
    ValueDef costDef = new ValueDef("原価(別)");
    ValueDefs valueDefs=new ValueDefs(quantityDef, salesDef, profitDef, customerDef, costDef);

    // モデル
    SampleChart<String, Goods> model=new SampleChart<>("商品売上順位", timeDomain, valueDefs);

    // 対象商品がなければ空チャート
    if (goodsList.size()==0) {
      return model;
    }

    // 商品別として、goodsIdごとに行を保持する
    Map<Long, SampleChart<String, Goods>.RowHolder> valueMap=new HashMap<>();

    StringBuilder buf = new StringBuilder();
    buf.append(
        "select sgs_goods_id, sum(sgs_sales_price), sum(sgs_quantity), sum(sgs_gross_profit)," +
        " sum(sgs_customers), sum(sgs_cost_price), sgs_date from gs_sales_goods_sum");

    buf.append(" where sgs_range="+sumRange.ordinal());
    buf.append(" and sgs_goods_id in ([)");
    buf.append(" and sgs_date between ? and ?");
    buf.append(" group by sgs_goods_id, sgs_date");

    // The parameters follow the placeholder order: the goods id array for the in list, then the
    // domain start and end dates.
    QueryResult qr = session.query(buf.toString(),
        goodsList.toArray(new Long[0]),
        timeDomain.getStart(), timeDomain.getEnd()
    );

    try {
      while (qr.next()) {

        // 商品IDと集計値を取得する
        Long goodsId = (Long)qr.getObject(0);
        Double salesPrice = qr.getDouble(1);
        Double quantity = qr.getDouble(2);
        Double grossProfit = qr.getDouble(3);
        Double customers = qr.getDouble(4);
        Double cost = qr.getDouble(5);
        EDate date = qr.getDate(6);

        // IDに対する行保持オブジェクトを取得する
        SampleChart<String, Goods>.RowHolder holder = valueMap.get(goodsId);
        // The first result row for a goods item creates its holder and loads the Goods object
        // once, for use as the row's object.
        if (holder == null) {
          holder = model.new RowHolder();
          holder.setObject(session.find(goodsId));
          valueMap.put(goodsId, holder);
        }

        // 日付チャートから当該日に対する列インデックスを求める
        int index = timeDomain.indexOfDate(date);
        holder.addCellValue(index, quantityDef, quantity);
        holder.addCellValue(index, salesDef, salesPrice);
        holder.addCellValue(index, profitDef, grossProfit);
        holder.addCellValue(index, customerDef, customers);
        holder.addCellValue(index, costDef, cost);


        // addRowValue runs for every date row of the goods item, so the row values gather figures
        // from all dates in the domain.
        holder.addRowValue(quantityDef, quantity);
        holder.addRowValue(salesDef, salesPrice);
        holder.addRowValue(profitDef, grossProfit);
        holder.addRowValue(customerDef, customers);
        holder.addRowValue(costDef, cost);
      }
    } finally { qr.close(); }

    if (logger.isTraceEnabled()) logger.trace("map "+valueMap.size());

    // IDの順番に行を追加する
    for (Long goodsId:goodsList) {
      SampleChart<String, Goods>.RowHolder holder = valueMap.get(goodsId);
      if (holder==null) {
        holder = model.new RowHolder();
        holder.setObject(session.find(goodsId));
      }
      model.addRowHolder(holder);
    }

    return model;
  }

}
