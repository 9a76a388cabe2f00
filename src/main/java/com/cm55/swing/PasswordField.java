/*
 * Password input over JPasswordField. When Enter fires the field's action, it posts a
 * ControlHolder naming itself on the event bus.
 */
package com.cm55.swing;

import com.cm55.ui2.ControlHolder;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPasswordField;

public class PasswordField extends BaseControl<JPasswordField> implements com.cm55.ui2.PasswordField {

  private static final Logger log = LogFactory2.getLogger(TextField.class);

  public PasswordField() {
    component = new JPasswordField();
    component.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        post(new ControlHolder(PasswordField.this));
      }
    });
  }

  @Override
  public com.cm55.ui2.PasswordField setPassword(String text) {
    // Only the call is traced, never the password text.
    if (log.isTraceEnabled()) { log.trace("setPassword"); }
    component.setText(text);
    return this;
  }

  /**
   * Returns the field's characters as an array, which callers can clear after use instead of
   * holding a String.
   */
  @Override
  public char[] getPassword() {
    return component.getPassword();
  }

  @Override
  public JPasswordField getWidget() {
    return component;
  }

}
