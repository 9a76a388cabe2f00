/*
 * Wraps a JButton whose clicks become ControlHolder events sent through fireEvent to the handlers
 * registered with addHandler.
 */
package com.cm55.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import com.cm55.ui2.ControlHolder;
import com.cm55.ui2.Button2;

public class ButtonItem extends ComponentItem<JButton> implements Button2 {

  public ButtonItem(String text) {
    super();
    component = new JButton(text);
    component.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ButtonItem.this.fireEvent(new ControlHolder(ButtonItem.this));
      }
    });
  }

  /**
   * Registers the named method of object as the ControlHolder handler, so it runs on each click.
   */
  public ButtonItem(String label, Object object, String method) {
    this(label);
    addHandler(ControlHolder.class, object, method);
  }

  /**
   * Same as the constructor above, with the method name fixed to processEvent.
   */
  public ButtonItem(String label, final Object yowindow) {
    this(label);
    addHandler(ControlHolder.class, yowindow, "processEvent");
  }

  public void setText(String text) {
    component.setText(text);
  }

  @Override
  public JButton realize() {
    return component;
  }
  
}
