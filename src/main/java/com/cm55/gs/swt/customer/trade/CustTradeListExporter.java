/*
 * Turns a set of trade IDs into the IDs of the goods those trades contain and hands them to the
 * general goods exporter, so the tables are built from goods, not trades.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.util.Bean;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressTracker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 取引リストの詳細エクスポート。取引に含まれる商品を、重複なく取引の順に、商品の表示項目で一行ずつ書き出す。
 */
@Bean
public class CustTradeListExporter extends GoodsExporter.General {
  private static final long serialVersionUID = 1L;

  @Override
  public ExcelTable[] getTables(ProgressTracker progress, Session session, Long[] tradeIds) {
    // Insertion order keeps goods in the order they are first met across trades, and the set drops
    // repeats. For example, trades with goods [x, y] and [y, z] give x, y, z.
    Set<Long> goodsIds = new LinkedHashSet<>();
    for (Long tradeId : tradeIds) {
      CustomerTrade trade = (CustomerTrade) session.getRecord(tradeId);
      // IDs with no trade record are skipped, and so are trade lines with no goods.
      if (trade == null) continue;
      for (CustomerTradeGoods tradeGoods : trade.getTradeGoods()) {
        Goods goods = tradeGoods.getGoods();
        if (goods != null) goodsIds.add(goods.f_id);
      }
    }
    return super.getTables(progress, session, goodsIds.toArray(new Long[0]));
  }
}
