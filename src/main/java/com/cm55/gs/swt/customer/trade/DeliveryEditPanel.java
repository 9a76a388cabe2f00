/*
 * Edits a CustomerTrade.DeliveryInfo in a small dialog: delivery date, time slot and remarks.
 * DeliveryEditDialog passes its input to setDeliveryInfo. The date, time and clear buttons change
 * the stored object and the labels together. getOutput calls collectInfo, which rejects a date
 * given without a time slot, or the reverse. The slot popup is built in setupView, so changeTime
 * depends on setupView having run first.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.ui.TextItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.AlignedItem;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class DeliveryEditPanel extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(DeliveryEditPanel.class);
  
  @FieldMarker public Label2 dateLabel;
  @FieldMarker public Button timeButton;
  @FieldMarker public Label2 timeLabel;
  @FieldMarker public NameTextField remarksEdit;
  
  private CustomerTrade.DeliveryInfo deliveryInfo;
  
  private SlotSelectionDialog slotDialog;
  
 
  /**
   * getOutput yields null whenever collectInfo rejects the date/time pair, so callers must allow
   * for a null result.
   */
  public static class DeliveryEditDialog extends DialogBase<DeliveryEditPanel, CustomerTrade.DeliveryInfo> {
    public DeliveryEditDialog(Control completionControl) {
      super(completionControl, "配送編集", new DeliveryEditPanel());
      skipBounds = true;
      setHeight(400);
    }

    @Override
    protected void setInput(CustomerTrade.DeliveryInfo input) {
      panel.setDeliveryInfo(input);
    }

    @Override
    public CustomerTrade.DeliveryInfo getOutput() {
      return panel.collectInfo();
    }
  }

  @Override
  protected HelpPage getHelp() {return new HelpPage("window/common/DeliveryEdit.html");}

  public DeliveryEditPanel() {

    Item2 mainItem = new PairedGroup(new Item2[] {
        new UDButton(null, "配送日", "changeDate"), new NamedLabel("dateLabel", ""), 
        new UDButton("timeButton", "時間帯", "changeTime"), new NamedLabel("timeLabel", ""),
        new NamedLabel(null, "備考"), new Bind("remarksEdit", NameTextField.class)
       });
    
      panelItem = new ControllerItem(this,
          new TextItem(null, "配送編集", new BorderAttachments.Vertical(
            null,
            mainItem,
            new AlignedItem(new UDButton(null, "全消去", "clear"))
          ))
          );
  }

  @Override
  protected void setupView() {
    slotDialog = new SlotSelectionDialog(getShell(), session);
  }

  
  public void setDeliveryInfo(CustomerTrade.DeliveryInfo deliveryInfo) {
    // Keeps the clone() result, so later edits and collectInfo act on that stored object rather
    // than on the argument. Only non-null parts are written to the labels and the remarks field.
    this.deliveryInfo = (CustomerTrade.DeliveryInfo)deliveryInfo.clone();
    if (deliveryInfo.getDate() != null) dateLabel.setText(deliveryInfo.getDate().toString());
    if (deliveryInfo.getTimeSlot()!= null) timeLabel.setText(deliveryInfo.getTimeSlot().tsl_name);
    if (deliveryInfo.getRemarks() != null) remarksEdit.setText(deliveryInfo.getRemarks());
  }

  
  @MethodAnnotation
  public void changeDate(SelectionEvent e) {
    EDate d = DatePicker.pick(getShell(), DatePicker.DatePickerMode.DONTCARE, deliveryInfo.getDate());
    // A null pick leaves both the stored date and the date label unchanged.
    if (d == null) return;
    deliveryInfo.setDate(d);
    dateLabel.setText(d.toString());
  }

  @MethodAnnotation
  public void changeTime(SelectionEvent e) {
    // The callback writes the slot's f_id as the time id and its tsl_name to the label; nothing
    // changes unless onSelect is called.
    slotDialog.show(timeButton, 1024, new PopupSelector.IndexCallback<TimeSlot>() {
      public void onSelect(TimeSlot slot) {
        deliveryInfo.setTimeId(slot.f_id);
        timeLabel.setText(slot.tsl_name);
      }
    });
  }
  
  @MethodAnnotation
  public void clear(SelectionEvent e) {
    // Setting all three to null leaves a state that collectInfo accepts, because date and time id
    // are then both null.
    deliveryInfo.setDate(null);
    deliveryInfo.setTimeId(null);
    deliveryInfo.setRemarks(null);
    dateLabel.setText("");
    timeLabel.setText("");
    remarksEdit.setText("");
  }
    
  public CustomerTrade.DeliveryInfo collectInfo() {
    // 配送日と時間帯は両方指定か両方未指定のいずれか
    if ((deliveryInfo.getDate() == null) != (deliveryInfo.getTimeId() == null)) {
      SwtUtils.showNotice(getShell(), "配送日・時間帯の両方を指定してください");
      return null;
    }
    // Remarks are read from the text field only here, after the check, so typed remarks reach the
    // stored object only on a successful collect.
    deliveryInfo.setRemarks(remarksEdit.getText());
    return deliveryInfo;
  }

}
