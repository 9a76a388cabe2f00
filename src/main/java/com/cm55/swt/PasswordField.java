/*
 * Masked text input built on an SWT Text. A password set before the control exists is kept in text
 * and applied in createControl; after that it goes straight to the widget.
 */
package com.cm55.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class PasswordField extends ControlWrapper<Text> implements com.cm55.ui2.PasswordField {
  
  @Override
  public Text getControl() {
    return super.getControl();
  }

  String text;
  
  @Override
  public Text createControl(Composite parent, boolean isolated) {
    control = new Text(parent, SWT.BORDER);
    // Every typed character is displayed as '*'.
    control.setEchoChar('*');
    if (text != null) control.setText(text);
    return control;
  }

  public char[] getPassword() {
    // Reads the widget directly, so it needs createControl to have run first.
    return control.getText().toCharArray();
  }

  public com.cm55.ui2.PasswordField setPassword(String password) {
    if (control == null) {
      text = password;
      return this;
    }
    control.setText(password);
    return this;
  }
  


}
