/*
 * Single-line text input over JTextField, exposed as TextInput. Pressing Enter fires the field's
 * action, which posts a ControlHolder naming this control on the event bus. Text and editability
 * are read and written on the Swing field directly.
 */
package com.cm55.swing;

import com.cm55.ui2.ControlHolder;
import com.cm55.ui2.TextInput;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class TextField extends BaseControl<JTextField> implements TextInput {

  private static final Logger log = LogFactory2.getLogger(TextField.class);

  public TextField() {
    component = new JTextField();
    component.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        post(new ControlHolder(TextField.this));
      }
    });
  }

  @Override
  public boolean getEditable() {
    return component.isEditable();
  }

  @Override
  public void setText(String text) {
    // The trace log includes the full new text.
    if (log.isTraceEnabled()) {
      log.trace("setText " + text);
    }
    component.setText(text);
  }

  @Override
  public String getText() {
    return component.getText();
  }

  @Override
  public void selectAll() {

  }

  public void setEchoChar(char c) {

  }

  @Override
  public JTextField getWidget() {
    return component;
  }

}
