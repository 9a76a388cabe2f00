/*
 * Depot-list source of staple-kind records: loadItems reads all records from the session's store
 * and converts them into a parallel name array from stk_name.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.db.goods.StapleKind.StapleKindStore;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

public class StapleKindSource extends DepotListBase<StapleKind> {

  public StapleKindSource(String title) {
    super(title);
  }

  @Override
  protected void loadItems() {

    StapleKindStore store = session.getStore(StapleKind.class);
    this.objects = store.getAllRecords(null);
    // names[i] labels objects[i], because both come from the same array in the same order.
    this.names = new ArrayConverter<StapleKind,String>(String.class) {
      @Override
      public String convert(StapleKind rec) {
        return rec.stk_name;
      }
    }.convertToArray(objects);
  }
}
