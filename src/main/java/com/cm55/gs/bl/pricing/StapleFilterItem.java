/*
 * Boolean filter item over goods: load() sets keys to the ids of gs_goods rows whose gds_staple_id
 * is not null when the condition is true, or is null when it is false.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.bl.filter.FilterList;

final class StapleFilterItem extends FilterList.BooleanItem
{
  private final MakerGoodsList outer;
  
  StapleFilterItem(MakerGoodsList outer, FilterList filter, String title, String falseText, String trueText) {
    filter.super(title, falseText, trueText);
    this.outer = outer;
  }
  
  @Override
  protected void load() { this.keys = this.outer.session.selectIds("select f_id from gs_goods where gds_staple_id " + (this.condition.booleanValue() ? "is not null" : "is null")); }
}
