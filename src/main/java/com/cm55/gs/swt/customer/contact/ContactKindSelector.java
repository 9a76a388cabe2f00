/*
 * Fills a selection list with every customer contact kind from the database, keeping the records
 * in objects and their cck_name strings in itemNames, both in the order store.findAll(null)
 * returns them.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class ContactKindSelector extends DepotListBase<CustomerContactKind> {

  private static final Logger logger = LogFactory2.getLogger(ContactKindSelector.class);

  public ContactKindSelector(boolean none) {
    super(none, "顧客コンタクト区分");
  }

  @Override
  protected void loadItems() {
    CustomerContactKind.CustomerContactKindStore store
    = database.getStore(CustomerContactKind.class);
    objects = store.findAll(null);
    // Converting the same objects array keeps each display name at the same index as its record,
    // so position i in itemNames names objects[i].
    itemNames = (new ArrayConverter<CustomerContactKind, String>(String.class) {

      @Override
      public String convert(CustomerContactKind rec) {
        return rec.cck_name;
      }
    }).convertToArray(objects);
  }
}
