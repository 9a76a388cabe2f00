/*
 * Presents a list of labels as SWT radio buttons laid out by a RowLayout inside a Composite. The
 * label and image arrays are stored, and the buttons are rebuilt from them whenever
 * setItemsAndImages runs with a control present; each rebuild resets the selection to -1. select()
 * pushes selectedIndex to the buttons. User clicks update selectedIndex through a shared listener
 * and post a ControlHolder only when it changes. A button's position among the composite's
 * children is the index used throughout.
 */
package com.cm55.swt;

import com.cm55.ui2.RadioButtonGroup;
import com.cm55.ui2.ControlHolder;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class RadioGroup extends ControlWrapper<Composite> implements RadioButtonGroup {

  private static final Logger logger = LogFactory2.getLogger(RadioGroup.class);

  public boolean rowWrap;
  
  public String[] items;
  
  public Image[] images;
  
  public RadioGroup(String[] items) {
    this.items = items;
  }

  @Override
  public Composite getControl() { return super.getControl(); }
  
  public RadioGroup(String[] items, Object rcv, String mtd) {
    this(items);
    super.addChildListener(ControlHolder.class, rcv, mtd);
  }

  @Override
  public RadioButtonGroup setEditable(boolean value) {
    // The flag is stored in rowWrap and read only by createControl, where true stacks the buttons
    // vertically; calling this after createControl changes nothing on screen.
    this.rowWrap = value;
    return this;
  }
  
  @Override
  public Composite createControl(Composite parent, boolean layouting) {
    this.control = new Composite(parent, SWT.NONE);
    RowLayout layout = new RowLayout();
    layout.type = rowWrap ? SWT.VERTICAL : SWT.HORIZONTAL;
    // Wrapping lets buttons flow into another row or column. With pack off, they all take a
    // uniform size.
    layout.wrap = true;
    layout.pack = false;
    control.setLayout(layout);
    
    // Builds the buttons from the stored arrays; images stays null unless it was set earlier.
    setItemsAndImages(images, items);
    
    return control;
  }
  
  public void setItems(String[] str) {
    setItemsAndImages((Image[])null,str);
  }
  
  public void setItemsAndImages(Image[] images, String[] str) {
    // Each image pairs with the label at the same index, so three labels need three images or
    // none.
    assert (images == null || images.length == str.length);
    this.images = images;
    this.items = str;
    // Without a control the arrays are only stored, for createControl to use later.
    if (control == null) return;
    // Old buttons are disposed first so that the new children line up with str from index 0.
    Control[] children = control.getChildren();
    for (int i = 0; i < children.length; i++) {
      children[i].dispose();
    }
    if (logger.isTraceEnabled()) logger.trace("" + control.getChildren().length);
    for (int i = 0; i < str.length; i++) {
      Button button = new Button(control, SWT.RADIO);
      button.setText(str[i]);
      if (images != null) {
        button.setImage(images[i]);
      }
      button.addSelectionListener(selectionListener);
    }
    // Freshly built buttons are all unselected, so the index is cleared to match.
    this.selectedIndex = -1;
    control.layout();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Each child is enabled individually, which needs the control to exist.
    for (Control c: control.getChildren()) {
      c.setEnabled(enabled);
    }
  }

  protected Button[] buttons;

  /**
   * Before createControl this holds Java's default 0; setItemsAndImages sets it to -1 once a
   * control exists.
   */
  protected int selectedIndex;

  @Override
  public void select(int index) {
    // Re-selecting the current index does nothing.
    if (selectedIndex == index) return;

    // select reads the control's children, so it is meant for use after createControl.
    Control[] children = control.getChildren();
    this.selectedIndex = index;
    if (selectedIndex < 0) {
      for (int i = 0; i < children.length; i++) {
        ((Button)children[i]).setSelection(false);
      }
    } else {
      // index must be below the number of buttons. Every button is set so that only the target
      // stays selected; for example, index 1 of three clears buttons 0 and 2.
      Button target = (Button)children[index];
      for (int i = 0; i < children.length; i++) {
        ((Button)children[i]).setSelection(children[i] == target);
      }
    }
  }

  @Override
  public int getSelectionIndex() {
    return selectedIndex;
  }

  private SelectionListener selectionListener = new SelectionAdapter() {
    @Override   
    public void widgetSelected(SelectionEvent e) {
      Control[] children = control.getChildren();
      // The event's widget is matched by identity against the children, so clicking the third
      // button gives 2; an unmatched widget leaves -1.
      int newIndex = -1;
      for (int i = 0; i < children.length; i++) {
        if (e.widget == children[i]) {
          newIndex = i;
          break;
        }
      }
      // An event for the index already selected posts nothing.
      if (newIndex == selectedIndex) return;
      selectedIndex = newIndex;
      post(new ControlHolder(RadioGroup.this));
    }
  };
}
