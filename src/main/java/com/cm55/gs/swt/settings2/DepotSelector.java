/*
 * Builds a popup selector over every depot record from the session's store, labelling each with
 * its dpt_name.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

public class DepotSelector extends PopupSelector<Depot> {  

  public DepotSelector(Shell shell, Session session) {
    super(shell);
    DepotStore store = session.getStore(Depot.class);
    // Unlike DepotList, which asks for listDisplayed, this reads getAllRecords.
    Depot[] recs = store.getAllRecords(null);
    // Labels line up by index with recs, and setItems relies on that pairing.
    String[] labels = new ArrayConverter<Depot, String>(String.class) {
      @Override
      public String convert(Depot depot) {
        return depot.dpt_name;
      }}.convertToArray(recs);
    setItems(getList(), recs, labels);
  }
  
}
