/*
 * A label that aligns its text to the right and shows integers as decimal text.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 右寄せのラベル
 */
public class NumberLabel extends LabelControl {

  @Override
  public Control createControl(Composite parent) {
    Control control = super.createControl(parent);
    ((Label) control).setAlignment(SWT.RIGHT);
    return control;
  }

  public void setIntValue(int value) {
    // For example, 42 shows "42" and -5 shows "-5".
    setText("" + value);
  }

  public void clear() {
    // Leaves the label blank.
    setText("");
  }
}
