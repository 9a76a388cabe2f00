/*
 * Lists all SalesCategory records for selection under a fixed title, each labelled by its sct_name
 * in the store's order. The package-private constructor limits creation to this package.
 */
package com.cm55.gs.swt.sales;

import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.SalesCategory.SalesCategoryStore;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

public class SalesCategorySelector extends DepotListBase<SalesCategory> {

  SalesCategorySelector() {
    super("販売区分選択");
  }

  @Override
  protected void loadObjects() {
    SalesCategoryStore store = session.getStore(SalesCategory.class);
    objects = store.getAllRecords(null);
    labels = new ArrayConverter<SalesCategory, String>(String.class) {
      @Override protected String convert(SalesCategory cat) {
        return cat.sct_name;
      }
    }.convertToArray(objects);
  }
}
