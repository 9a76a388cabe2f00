/*
 * Sets up a filter list of two yes/no conditions, DM inhibition and points registration, each
 * built with its display label and two option labels.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.orm.Session;

/**
 * 顧客の絞り込み条件のリスト。DM禁止とポイント会員登録の有無で顧客を選ぶ。
 */
public class CustomerFilter extends FilterList {

  /** 全ての条件。表示の順 */
  public final BooleanItem[] allItems;

  public CustomerFilter(Session session) {
    super(session);
    setAllItems(allItems = new BooleanItem[] {
      new InhibitDmFilterItem(this, this, "DM禁止", "DM可", "DM禁止"),
      new RewardsRegisterFilterItem(this, this, "ポイント登録", "未登録", "登録済"),
    });
  }
}
