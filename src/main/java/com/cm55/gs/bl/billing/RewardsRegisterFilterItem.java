/*
 * A yes/no customer filter whose load collects the ids of customers with cst_rewards_register
 * equal to 1 when the condition is true, or 0 when false.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.bl.filter.FilterList;

// ポイントカード所持選択肢
final class RewardsRegisterFilterItem extends FilterList.BooleanItem
{
  final CustomerFilter outer;
  
  RewardsRegisterFilterItem(CustomerFilter outer, FilterList filterList, 
      String title, String falseText, String trueText)
  {    
    // BooleanItem is an inner class of FilterList, so the superclass constructor is called on the
    // given filterList.
    filterList.super(title, falseText, trueText);
    this.outer = outer;
    
  }

  @Override
  protected void load() {
    keys = outer.session.queryKeys("select f_id from gs_customer where cst_rewards_register="+
      (condition.booleanValue() ? 1 : 0));      
  }        
}
