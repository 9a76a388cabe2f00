/*
 * A depot list that loads either only the displayed depots or all depot records, chosen by a flag
 * fixed at construction, labelling each with its dpt_name.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;

public class DisplayableDepotList extends DepotListBase<Depot> {
  
  private boolean displayOnly;
  
  public DisplayableDepotList(boolean none, String title) {
    this(none, title, false);
  }
  
  public DisplayableDepotList(boolean none, String title, boolean displayOnly) {
    super(none, title);
    this.displayOnly = displayOnly;
  }
  
  /**
   * displayOnly keeps its default false here, as with the two-argument constructor, so this list
   * loads every record.
   */
  public DisplayableDepotList(String title) {
    super(title);
  }
  
  @Override
  protected void loadObjects() {
    DepotStore depotStore = session.getStore(Depot.class);
    // Only the three-argument constructor can set this to true.
    if (displayOnly) {
      objects = depotStore.listDisplayed();
    } else {
      objects = depotStore.getAllRecords(null);
    }
    labels = 
        new ArrayConverter<Depot,String>(String.class) {
          @Override
          public String convert(Depot depot) {return depot.dpt_name;}}
        .convertToArray(objects);
  }

}
