/*
 * Popup selector offering the recovery methods returned by findAllSorted, each labelled by its
 * rmd_name. Items and labels are built in the constructor from one array, so their positions line
 * up.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RecoveryMethod.RecoveryMethodStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

public class RecordSelectionDialog extends PopupSelector<RecoveryMethod> {

  public RecordSelectionDialog(Shell shell, Session session) {
    super(shell);

    RecoveryMethodStore store = session.getStore(RecoveryMethod.class);
    RecoveryMethod[] recs = store.findAllSorted();
    
    String[] labels = new ArrayConverter<RecoveryMethod, String>(String.class) { 
      @Override
      public String convert(RecoveryMethod slot) { return slot.rmd_name; }}.convertToArray(recs);
    
    super.setItems(getTable(), recs, labels);
    
  }

}
