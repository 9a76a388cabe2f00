/*
 * Lists all RecoveryMethod records for selection, each labelled by its rmd_name. The none flag
 * goes to the base list; the one-argument constructor passes false.
 */
package com.cm55.gs.swt.sales;

import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RecoveryMethod.RecoveryMethodStore;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

public class MethodSelector extends DepotListBase<RecoveryMethod> {

  public MethodSelector(boolean none, String title) {
    super(none, title);
  }

  public MethodSelector(String title) {
    super(false, title);
  }

  @Override
  protected void loadObjects() {
    RecoveryMethodStore store = session.getStore(RecoveryMethod.class);
    objects = store.getAllRecords(null);
    // labels[i] is the name of objects[i], so both arrays share the store's order.
    labels = new ArrayConverter<RecoveryMethod, String>(String.class) {
      @Override
      public String convert(RecoveryMethod method) {
        return method.rmd_name;
      }
    }.convertToArray(objects);
  }

}
