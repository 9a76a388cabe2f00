/*
 * Wraps an SWT check button whose state is mirrored in the selected field. setSelection and user
 * clicks both update the field, and createControl copies it into the button, so a state set before
 * the control exists is kept. Each user click updates the field first and then posts a
 * ControlHolder for this check box.
 */
package com.cm55.swt;

import com.cm55.ui2.ControlHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CheckBox extends ControlWrapper<Button> implements com.cm55.ui2.CheckBox {

  String text;
  boolean selected;
  
  public CheckBox(String text) {
    this.text = text;
  }
  
  @Override
  public Button createControl(Composite parent, boolean layouting) {
    assert layouting;
    
    int style = SWT.CHECK;
    control = new Button(parent, style);
    control.setText(text);
    control.setSelection(selected);
    
    control.addSelectionListener(new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        selected = control.getSelection();
        post(new ControlHolder(CheckBox.this));
      }
    });
    
    return control;
  }

  @Override
  public Button getControl() { return super.getControl(); }
    
  @Override
  public boolean getSelection() {
    return selected;
  }
  
  @Override
  public void setSelection(boolean value) {
    selected = value;
    // Only the user-click listener posts an event; this method updates the field and the button
    // directly.
    if (control != null) control.setSelection(value);
    
  }
 
}
