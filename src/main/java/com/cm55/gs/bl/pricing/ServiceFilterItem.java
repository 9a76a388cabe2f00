/*
 * Boolean filter item over goods: load() sets keys to the ids of gs_goods rows whose
 * gds_is_service column equals 1 when the condition is true, or 0 when it is false.
 */
package com.cm55.gs.bl.pricing;

import com.cm55.gs.bl.filter.FilterList;

final class ServiceFilterItem extends FilterList.BooleanItem
{
  private final MakerGoodsList outer;
  
  ServiceFilterItem(MakerGoodsList outer, FilterList filter, String title, String falseText, String trueText) {
    filter.super(title, falseText, trueText);
    this.outer = outer;
  }
  
  @Override
  protected void load() { this.keys = this.outer.session.selectIds("select f_id from gs_goods where gds_is_service=" + (this.condition.booleanValue() ? 1 : 0)); }
}
