/*
 * Wraps an SWT push button whose label is kept in a field, so setText works both before and after
 * the control exists. Each click posts a ControlHolder. One constructor also registers a receiver
 * object and method name for those events.
 */
package com.cm55.swt;

import com.cm55.ui2.ControlHolder;
import com.cm55.ui2.Button2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Used as a Button2, and every click posts a ControlHolder event.
 */
public class PushButton extends ControlWrapper<Button> implements Button2 {

  protected String text;

  public PushButton() {
    // An empty label rather than null, so createControl still sets a text.
    this.text = "";
  }

  public PushButton(String str) {
    this.text = str;
  }

  public PushButton(String label, Object rcv, String mtd) {
    this(label);
    // Registers rcv and mtd on the event bus for ControlHolder events, which the selection
    // listener below posts on every click.
    super.addChildListener(ControlHolder.class,rcv, mtd);
  }

  @Override
  public Button getControl() { return super.getControl(); }
  
  @Override
  public Button createControl(Composite parent, boolean layouting) {
    assert layouting;

    int style = SWT.NONE;
    control = new Button(parent, style);
    // A null label, possible through the String constructors, leaves the button's text unset.
    if (text != null) {
      control.setText(text);
    }

    control.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        post(new ControlHolder(PushButton.this));
      }
    });

    return control;
  }

  @Override
  public void setText(String s) {
    text = s;
    if (control != null) {
      control.setText(s);
    } 
  }
}
