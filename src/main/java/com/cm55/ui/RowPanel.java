/*
 * A panel of radio buttons, one per name, placed by a wrapping RowLayout that the constructor
 * fixes. selectedIndex tracks the chosen button: a user click updates it and notifies the added
 * listeners, while select sets it and the button states without notifying anyone.
 * setItemsWithImages replaces every child and resets the selection to -1.
 */
package com.cm55.ui;

import java.util.ArrayList;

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
import org.eclipse.swt.widgets.Layout;

public class RowPanel extends Composite {
  private static final Logger log = LogFactory2.getLogger(RowPanel.class);
  protected int selectedIndex = -1;

  public RowPanel(Composite parent) {
    this(parent, SWT.HORIZONTAL);
  }
  
  public RowPanel(Composite parent, int type) {
    super(parent, SWT.NONE);
    RowLayout layout = new RowLayout();
    layout.type = type;
    // wrap moves buttons to the next row when space runs out, and pack false gives all buttons the
    // same size.
    layout.wrap = true;
    layout.pack = false;
    // super.setLayout is called because this class's own setLayout override throws.
    super.setLayout(layout);
  }

  public void setItems(String[] names) { setItemsWithImages(null, names); }
  
  public void setItemsWithImages(Image[] images, String[] names) {
    if(log.isTraceEnabled()) log.trace("setItems");
    // When images are given, they must pair one to one with the names.
    if (images != null && images.length != names.length) throw new InternalError();    
    
    Control[] controls = getChildren();
    // Every child is disposed, so the panel holds only these buttons; select relies on that when
    // it casts each child to Button.
    for (int i = 0; i < controls.length; i++) controls[i].dispose();
    if (log.isTraceEnabled()) log.trace(""+getChildren().length);
    for (int i = 0; i < names.length; i++) {
      Button button = new Button(this, SWT.RADIO);
      button.setText(names[i]);
      if (images != null) {
        // 画像
        button.setImage(images[i]);
      }
      // All buttons share one listener, which finds the clicked button by its position among the
      // children.
      button.addSelectionListener(selectionListener);
    }
    selectedIndex = -1;
    layout();
  }

  public void select(int index) {
    // Selecting the current index does nothing; an index out of range leaves every button
    // unselected.
    if (selectedIndex == index) return;
    Control[] controls = getChildren();
    selectedIndex = index;
    for (int i = 0; i < controls.length; i++) {
      ((Button)controls[i]).setSelection(selectedIndex == i);
    }
  }

  public int getSelectionIndex() {
    return selectedIndex;
  }

  private SelectionListener selectionListener = new SelectionAdapter() {
    @Override
    public void widgetSelected(SelectionEvent e) {
      Control[] controls = getChildren();
      int newIndex = -1;
      for (int i = 0; i < controls.length; i++) {
        if (e.widget == controls[i]) {
          newIndex = i;
          break;
        }
      }
      // A click that yields the index already recorded fires nothing.
      if (newIndex == selectedIndex) return;
      selectedIndex = newIndex;
      fireSelection();
    }
  };

  protected ArrayList<SelectionListener> listeners = new ArrayList<SelectionListener>();

  public void addSelectionListener(SelectionListener selectionListener) {
    listeners.add(selectionListener);
  }

  protected void fireSelection() {
    // Listeners receive null instead of an event, so they must read getSelectionIndex.
    for (int i = 0; i < listeners.size(); i++) listeners.get(i).widgetSelected(null);
  }

  @Override
  public void setLayout(Layout l) {
    throw new InternalError();
  }

  @Override
  public void setEnabled(boolean e) {
    // Enablement is also pushed to each button one by one.
    super.setEnabled(e);
    Control[] controls = getChildren();
    for (int i = 0; i < controls.length; i++) controls[i].setEnabled(e);
  }

}
