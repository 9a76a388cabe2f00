/*
 * Lists the rewards operation kinds for selection. loadItems replaces the inherited objects array
 * with the records from the store and the labels array with their crk_name values.
 * RewardsOpeHistoryPanel uses this list as its operation-kind filter.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

public class OpeKindList extends DepotListBase<RewardsOpeKind> {

  public OpeKindList() {
    super(null);
  }

  @Override
  protected void loadItems() {
    RewardsOpeKind.RewardsOpeKindStore store = session.getStore(RewardsOpeKind.class);
    objects = store.getAllRecords(null);
    labels = new ArrayConverter<RewardsOpeKind, String>(String.class) {
      @Override
      public String convert(RewardsOpeKind opeKind) {
        return opeKind.crk_name;
      }
    }.convertToArray(objects);
  }

}
