/*
 * Builds order suggestions for goods whose valid stock has reached their order point. The
 * constructor gathers the target IDs and loads their order policies and valid stock in bulk. It
 * then asks each policy for a suggested quantity and keeps only positive ones. The getters only
 * read that stored result.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.bl.stock.ValidStockMap;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 発注点による発注提案。
 * 対象商品のうち、有効在庫数が発注点に達したものについて、発注ポリシー（{@link OrderPolicy#getSuggestedOrder}）
 * の推奨発注数を求める。発注済で未入荷の数がある商品は、有効在庫数が発注点を下回ったときだけ提案する。
 */
public class UnderOrderPointPlan {

  /** 商品ID順の推奨発注数。推奨数が正の商品だけ */
  private final Map<Long, GsQuantity> suggestions = new LinkedHashMap<>();

  /**
   * @param session セッション
   * @param selectedIds 対象商品。nullなら発注ポリシーのある全商品
   */
  public UnderOrderPointPlan(Session session, Set<Long> selectedIds) {
    // The TreeSet puts the IDs in ascending order, and that fixes the order the LinkedHashMap
    // keeps.
    Set<Long> goodsIds = new TreeSet<>(selectedIds != null? selectedIds:
      session.queryIdSet("select gop_goods_id from gs_goods_order_policy"));
    if (goodsIds.isEmpty()) return;
    Long[] ids = goodsIds.toArray(new Long[0]);
    OrderPolicy.OrderPolicyStore policyStore = session.getStore(OrderPolicy.class);
    // Policies are read by position, paired with ids[i]; a null entry means the goods has no
    // policy and is skipped.
    OrderPolicy[] policies = policyStore.findByGoodsIds(ids);
    ValidStockMap stocks = new ValidStockMap(session, goodsIds);
    for (int i = 0; i < ids.length; i++) {
      if (policies[i] == null) continue;
      // Goods with a positive incoming quantity are flagged so the policy treats them as already
      // on order.
      boolean underAction = stocks.getIncoming(ids[i]).isPositive();
      GsQuantity suggested = policies[i].getSuggestedOrder(stocks.getValidStock(ids[i]), underAction);
      if (suggested.isPositive()) suggestions.put(ids[i], suggested);
    }
  }

  /** 発注を提案する商品のID */
  public Set<Long> getGoodsIds() {
    return Collections.unmodifiableSet(suggestions.keySet());
  }

  /** 推奨発注数。提案しない商品はゼロ */
  public GsQuantity getSuggestedQuantity(Long goodsId) {
    GsQuantity q = suggestions.get(goodsId);
    return q == null? GsQuantity.ZERO:q;
  }
}
