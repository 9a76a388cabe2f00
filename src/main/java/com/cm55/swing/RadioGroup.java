/*
 * Row of mutually exclusive radio buttons, one per label, laid out in a single-row grid and tied
 * together by a ButtonGroup. A click finds the clicked button's index, stores it in selection and
 * posts a ControlHolder on the bus. select sets the selection from code without posting.
 */
package com.cm55.swing;

import com.cm55.ui2.RadioButtonGroup;
import com.cm55.ui2.ControlHolder;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class RadioGroup extends BaseControl<JComponent> implements RadioButtonGroup {

  private static final Logger log = LogFactory2.getLogger(RadioGroup.class);

  private JRadioButton[] buttons;

  private ButtonGroup group;

  private int selection;

  public RadioGroup(String[] texts) {
    // JComponent is abstract, so an empty anonymous subclass serves as a bare container.
    this.component = new JComponent() {};
    this.component.setLayout(new GridLayout(1,texts.length));
    buttons = new JRadioButton[texts.length];
    group = new ButtonGroup();
    for (int i = 0; i < texts.length; i++) {
      final JRadioButton button = new JRadioButton(texts[i]);
      group.add(button);
      component.add(button);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          handleAction(e);
        }
      });
      buttons[i] = button;
    }
    // -1 means no button has been chosen yet.
    selection = -1;
  }

  public RadioGroup(String[] texts, Object object, String method) {
    this(texts);
    // Registers the named method of object for the ControlHolder events that clicks post.
    addNamedListener(ControlHolder.class, object, method);
  }

  private void handleAction(ActionEvent e) {
    // Reset first so that a source not among the buttons leaves -1.
    selection = -1;
    for (int i = 0; i < buttons.length; i++) {
      if (e.getSource() == buttons[i]) { selection = i; break; }
    }
    post(new ControlHolder(this));
  }

  @Override
  public RadioButtonGroup setEditable(boolean value) {
    return this;
  }

  @Override
  public void select(int index) {
    // Unmarks the previously selected button before marking the new one; passing -1 leaves no
    // selection stored.
    if (selection >= 0) { buttons[selection].setSelected(false);}
    selection = index;
    if (selection >= 0) { buttons[selection].setSelected(true); }
  }

  @Override
  public int getSelectionIndex() {
    return selection;
  }

  @Override
  public JComponent getWidget() {
    return component;
  }

}
