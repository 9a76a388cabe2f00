/*
 * Customer filter panel that builds one CustomerFilter from the session and reports the ids of the
 * customers that pass its conditions.
 */
package com.cm55.gs.swt.customer.counting;

import com.cm55.gs.bl.billing.CustomerFilter;
import com.cm55.gs.swt.goods.counting.FilterCountingPanel;

/**
 * 顧客抽出パネル。顧客の絞り込み条件を並べ、行をクリックする毎に条件を「指定無し→偽→真」と切り替える。
 * 全ての指定された条件に合う顧客が抽出される。
 */
public class CustomerCountingPanel extends FilterCountingPanel {

  public CustomerCountingPanel() {
    super("抽出顧客数：", "ポイント登録");
  }

  @Override
  protected void onSessionSet() {
    // Once a filter list is set, later session changes keep it, so the user's chosen conditions
    // survive.
    if (getFilterList() != null) return;
    CustomerFilter filter = new CustomerFilter(session);
    setFilterList(filter, filter.allItems);
  }

  /** 抽出された顧客のID */
  public Long[] getCustomerIds() {
    return getFilterList().getValidIds();
  }
}
