/*
 * Popup list showing every customer rank from the session's rank store by its crn_name. The ranks
 * array and the name array converted from it are passed to setItems together, so each shown name
 * lines up with the CustomerRank at the same index.
 */
package com.cm55.gs.swt.customer.rank;

import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.CustomerRank.CustomerRankStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

/**
 * 顧客ランクセレクタ
 */
public class RankSelector extends PopupSelector<CustomerRank> {

  /**
   * コンストラクタ
   * @param parent シェル
   * @param session セッション
   */
  public RankSelector(Shell parent, Session session) {
    super(parent);
    CustomerRankStore rankStore = session.getStore(CustomerRank.class);
    CustomerRank[] ranks = rankStore.findAll(null);
    String[] rankNames = new ArrayConverter<CustomerRank, String>(String.class) {
      @Override
      public String convert(CustomerRank rank) {
        return rank.crn_name;
      }
    }.convertToArray(ranks);
    setItems(getListControl(), ranks, rankNames);
  }
}
