/*
 * Popup selector offering the time slots returned by listSorted, each labelled by its tsl_name.
 * Records and labels come from the same array in the constructor, so each label matches its slot.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.timeslot.TimeSlot.TimeSlotFinder;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.ArrayConverter;

import org.eclipse.swt.widgets.Shell;

public class SlotSelectionDialog extends PopupSelector<TimeSlot> {

  public SlotSelectionDialog(Shell shell, Session session) {
    super(shell);
    
    TimeSlotFinder finder = session.getStore(TimeSlot.class);
    TimeSlot[] recs = finder.listSorted();
    String[] labels = new ArrayConverter<TimeSlot, String>(String.class) { 
      @Override
      public String convert(TimeSlot slot) {
        return slot.tsl_name; 
        }}.convertToArray(recs);
    
    super.setItems(getTable(), recs, labels);
  }

}
