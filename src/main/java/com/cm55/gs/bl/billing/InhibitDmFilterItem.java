/*
 * A yes/no customer filter whose load collects the ids of customers with cst_inhibit_dm equal to 1
 * when the condition is true, or 0 when false.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.bl.filter.FilterList;

// DM禁止選択肢
final class InhibitDmFilterItem extends FilterList.BooleanItem
{
  final CustomerFilter outer;
  
  InhibitDmFilterItem(CustomerFilter outer, FilterList filterList, 
      String title, String falseText, String trueText)
  {
    // BooleanItem is an inner class of FilterList, so its constructor is called on the given
    // filterList instance.
    filterList.super(title, falseText, trueText);
    this.outer = outer;
    
  }

  @Override
  protected void load() {
    keys = outer.session.queryKeys("select f_id from gs_customer where cst_inhibit_dm="+
      (condition.booleanValue() ? 1 : 0));      
  }        
}
