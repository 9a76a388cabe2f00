/*
 * Builds an order list from an under-order-point plan. For each goods ID in the plan, it reads the
 * plan's suggested quantity and the goods record, then adds a ManualRow for the goods' main
 * supplier with that quantity and the given defaultValid flag. Progress advances one step per
 * goods ID.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Set;

/**
 * 下限比較による発注情報リスト
 */
public class UnderOrderPointList extends OrderBuilder {

  private static final Logger logger = LogFactory2.getLogger(UnderOrderPointList.class);
  
  public UnderOrderPointList(ProgressTracker progRoot, Session session, UnderOrderPointPlan underOrderPoint, boolean defaultValid) {
    super(session);
    // With no caller tracker, a local one is used so the progress calls below still work.
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }
    Set<Long> goodsIds = underOrderPoint.getGoodsIds();
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    
    ProgressTracker prog = progRoot.createChild(null, goodsIds.size());
    for (Long goodsId: goodsIds) {
      prog.inc();
      if (logger.isTraceEnabled()) logger.trace("goodsId");
      // 提案数量を取得する
      GsQuantity suggested = underOrderPoint.getSuggestedQuantity(goodsId);
      // 商品を取得
      Goods goods = goodsStore.findRecord(goodsId);
      
      // 商品入力行を加える
      addRow(new ManualRow(goods.getMainSupplier(), goods, null, suggested, null, defaultValid));
    }
    progRoot.done();
  }
  
  /**
   * The cast holds for the rows this constructor adds, because each one is a ManualRow.
   */
  @Override
  public ManualRow getRow(int row) {
    return (ManualRow)super.getRow(row);
  }
}
