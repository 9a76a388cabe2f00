/*
 * Wraps a JCheckBox and fires a ControlHolder event each time the user toggles it.
 */
package com.cm55.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import com.cm55.ui2.CheckBox;
import com.cm55.ui2.ControlHolder;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class CheckItem extends ComponentItem<JCheckBox> implements CheckBox {
  
  private static final Logger log = LogFactory2.getLogger(CheckItem.class);

  public CheckItem(String text) {
    component = new JCheckBox(text);
    component.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        fireEvent(new ControlHolder(CheckItem.this));
      }
    });
  }
    
  /**
   * JCheckBox.setSelected fires no ActionEvent, so changing the state here sends no event to
   * handlers.
   */
  public void setSelection(boolean value) {
    component.setSelected(value);
  }
     
  public boolean getSelection() {
    return component.isSelected();
  }

  public void setText(String text) {
    component.setText(text);
  }

  /**
   * Returns the checkbox made in the constructor on every call.
   */
  @Override
  public JCheckBox realize() {
    return component;
  }

}
