/*
 * Shows an SWT Label aligned to the right, and can fill it with a number's text or blank it.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class RightLabel extends LabelControl {

  @Override
  public Control createControl(Composite parent) {
    Control result = super.createControl(parent);
    ((Label)result).setAlignment(SWT.RIGHT);
    return result;
  }
  
  public void setNumber(Number number) {
    // A null number throws NullPointerException before any text is set.
    setText(number.toString());
  }
  
  public void clear() {
    setText("");
  }
}
