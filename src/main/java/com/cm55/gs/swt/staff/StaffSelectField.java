/*
 * Provides a panel field for choosing a staff member from a StaffMenu popup, with an optional
 * "none" button. The user's choice is kept in selectedStaff, and each change the user makes posts
 * a StaffChangeEvent through post. setStaff changes only the displayed button and label.
 */
package com.cm55.gs.swt.staff;

import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.menu.StaffMenu;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * スタッフ選択フィールド
 */
public class StaffSelectField extends BasePanel {
  
  public @FieldMarker Button noneButton;
  public @FieldMarker Button selectButton;
  
  public @FieldMarker Label2 nameLabel;
  
  public StaffSelectField() {
    this(true);
  }
  
  public StaffSelectField(boolean noneEnabled) {
    Item2 noneItem = new CommandButton("noneButton", "指定無し", "noneSelection");
    // When noneEnabled is false the item is null, so noneButton is never created. Later code
    // checks it for null, except noneSelection, which only that button can call.
    if (!noneEnabled) noneItem = null;
    
    panelItem = new ControllerItem(this,new BorderAttachments.HorizontalAttachments(
      noneItem,
      new BorderAttachments.HorizontalAttachments(
        new UDButton("selectButton", "スタッフ選択","staffSelection"), 
        new NamedLabel("nameLabel","" ),
        null
      ),
      null
    ));
  }

  protected StaffMenu staffMenu;
  
  @Override protected void initialize() {
    // Uses the session held by BasePanel, so that session must already be set before initialize
    // runs.
    staffMenu = new StaffMenu(getShell(),session);
    if (noneButton != null) noneButton.setSelection(true);
  }
  
  private final void clear() {
  }
  
  @MethodAnnotation public void noneSelection(SelectionEvent e) {
    // Clicking the button again would unset it; this sets it back and returns, so the user cannot
    // turn "none" off directly.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    
    nameLabel.setText("");
    selectedStaff = null;
    changed();
  }
  
  @MethodAnnotation public void staffSelection(SelectionEvent ee) {
    staffMenu.choose(selectButton, SWT.RIGHT, new PopupSelector.IndexCallback<Staff>() {
      @Override public void onSelect(Staff supp) { 
        // If the menu is dismissed without a choice, the selection, display and events all stay
        // unchanged.
        if (supp == null) return;
        if (noneButton != null) noneButton.setSelection(false);
        nameLabel.setText(supp.getName());
        selectedStaff = supp;
        changed();
      }
    });
  }
  static public class StaffChangeEvent {
    public final Staff staff;
    protected StaffChangeEvent(Staff staff) { this.staff = staff; }
  }
  
  protected void changed() {
    post(new StaffChangeEvent(selectedStaff));
  }
  
  /**
   * Only the button and label change here; selectedStaff is not updated and no event is posted.
   */
  public void setStaff(Staff supp) {
    if (supp == null) {
      nameLabel.setText("");
      if (noneButton != null) noneButton.setSelection(true);
    } else {
      if (noneButton != null) noneButton.setSelection(false);
      nameLabel.setText(supp.getName());
    }
  }
  
  
  protected Staff selectedStaff;
  
  public Staff getSelectedStaff() {
    return selectedStaff;
  }
  
  /**
   * Returns null when "none" is selected or nothing has been chosen yet.
   */
  public Long getSelectedStaffId() {
    if (selectedStaff == null) return null;
    return selectedStaff.f_id;
  }
  
}
