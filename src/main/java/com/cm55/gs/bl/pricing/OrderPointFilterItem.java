/*
 * Boolean filter item built on UnderOrderPointPlan. load() first takes the goods ids that plan
 * returns for the session. When the condition is true, it replaces them with all other goods ids
 * from GoodsStore.getAllIds, so true selects goods outside the plan and false selects goods inside
 * it.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.biz.supplier.UnderOrderPointPlan;

import java.util.Set;

final class OrderPointFilterItem extends FilterList.BooleanItem
{
  private final MakerGoodsList outer;
  
  OrderPointFilterItem(MakerGoodsList outer, FilterList filter, String title, String falseText, String trueText) {
    filter.super(title, falseText, trueText);
    this.outer = outer;
  }
  
  @Override
  protected void load() {
    this.keys = new UnderOrderPointPlan(this.outer.session, null).getGoodsIds();
    if (this.condition.booleanValue()) {
      com.cm55.gs.db.goods.Goods.GoodsStore gds = (com.cm55.gs.db.goods.Goods.GoodsStore)this.outer.session.getStore(com.cm55.gs.db.goods.Goods.class);
      Set<Long> all = gds.getAllIds();
      all.removeAll(this.keys);
      this.keys = all;
    }
  }
}
