/*
 * A reusable optional-date control: a set button opens a date dialog, a clear button resets the
 * date, and a label shows the current value. Subclasses override isSelectable to refuse dates and
 * getLabel to format the label. Each accepted change or clear stores theDate first and then posts
 * a DateEvent carrying it, so listeners can read either the event or theDate.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.util.EDate;
import com.cm55.util.EventBus2;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class DatePicker extends EventBus2 {

  @FieldMarker
  public Item2 panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(
    new ItemGroup(new Item2[] {
      new UDButton("onButton", "指定", "on"),
      new UDButton("offButton", "無し", "off")
    }),
    new NamedLabel("label", ""),
    null
  ));
    
  @FieldMarker
  public Label2 label;
  /**
   * Null means no date is chosen; on and off are the only methods here that write it.
   */
  @FieldMarker
  public EDate theDate;
  @FieldMarker
  public Button onButton;
  @FieldMarker
  public Button offButton;
  
  public static class DateEvent {
    public EDate date;
    protected DateEvent(EDate date) {
      this.date = date;
    }
  }

  public void refresh() {
    label.setText(getLabel());
    offButton.setEnabled(false);
  }
  
  @MethodAnnotation
  public void on(SelectionEvent e1) {
    // A null result leaves the date, label and buttons untouched.
    EDate newDate = com.cm55.gs.swt.lock.date.DatePicker.select(label,
      com.cm55.gs.swt.lock.date.DatePicker.Mode.DONTCARE); 
    if (newDate == null) return;
    
    if (!isSelectable(newDate)) {
      SwtUtils.showNotice(onButton, "この日付は指定できません");     
      return;
    }
    
    // Assigned before notifyChanged so that listeners reading theDate directly see the new value.
    theDate = newDate;
    label.setText(getLabel());
    notifyChanged();
    offButton.setEnabled(true);
  }
  
  @MethodAnnotation
  public void off(SelectionEvent e1) {
    theDate = null;
    label.setText(getLabel());
    notifyChanged();
    offButton.setEnabled(false);
  }
  
  
  protected boolean isSelectable(EDate date) {
    return true;
  }
  
  protected String getLabel() {
    return "";
  }
  
  protected void notifyChanged() {
    post(new DateEvent(theDate));
  }
  
}
