/*
 * Goods version of the filter panel: it builds a GoodsFilter from the session and exposes the ids
 * of goods that match every set condition.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.gs.bl.pricing.GoodsFilter;

/**
 * 商品抽出パネル。商品の絞り込み条件を並べ、行をクリックする毎に条件を「指定無し→偽→真」と切り替える。
 * 全ての指定された条件に合う商品が抽出される。
 */
public class GoodsCountingPanel extends FilterCountingPanel {

  public GoodsCountingPanel() {
    super("抽出商品数：", "発注点到達");
  }

  @Override
  protected void onSessionSet() {
    // Keeps the first filter when the session is set again, so conditions already chosen are not
    // replaced.
    if (getFilterList() != null) return;
    GoodsFilter filter = new GoodsFilter(session);
    setFilterList(filter, filter.allItems);
  }

  /** 抽出された商品のID */
  public Long[] getGoodsIds() {
    return getFilterList().getValidIds();
  }
}
