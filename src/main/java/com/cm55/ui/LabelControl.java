/*
 * Wraps an SWT Label made by createControl with the style chosen in the constructor. The setters
 * forward to that label, so createControl must run before them.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class LabelControl extends BaseControl {

  protected Label label;
  protected int style;

  public LabelControl() {
    style = SWT.NONE;
  }

  @Override
  public Control createControl(Composite parent) {
    label = new Label(parent, style);
    return label;
  }

  public void setText(String text) {
    // A null text is shown as empty text.
    if (text == null) text = "";
    label.setText(text);
  }

  public void setAlignment(int hAlignment) {
    label.setAlignment(hAlignment);
  }

  public void setForeground(Color color) {
    label.setForeground(color);
  }

}
