/*
 * Supplies a depot list with the depots the store reports as displayed, pairing each record with
 * its dpt_name as its label.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

public class DepotList extends DepotListBase<Depot> {
  
  public DepotList(boolean none, String title) {
    super(none, title);
  }
  
  public DepotList(String title) {
    super(title);
  }
  
  @Override
  protected void loadObjects() {
    DepotStore depotStore = session.getStore(Depot.class);
    objects = depotStore.listDisplayed();
    // Labels are built from objects in the same order, so index i of labels names the depot at
    // index i of objects.
    labels = 
        new ArrayConverter<Depot,String>(String.class) {
          @Override
          public String convert(Depot depot) {return depot.dpt_name;}}
        .convertToArray(objects);
  }

}
