/*
 * Wraps a StackComposite that holds several widgets and shows the one chosen by index. The
 * selection lives in a field, so select() works before or after createControl. The stored value,
 * which starts at -1, is pushed to the stack once it is built. Spacing and margin requests are
 * accepted and ignored.
 */
package com.cm55.swt;

import com.cm55.ui2.CardStack;
import com.cm55.ui2.Margin;
import com.cm55.ui2.Spacing;

import org.eclipse.swt.widgets.Composite;

public class CardStackPanel extends ControlWrapper<StackComposite> implements CardStack {

  private int selection = -1;
  
  private WidgetBase[] items;
  
  public CardStackPanel(WidgetBase... items) {
    this.items = items;
  }
  
  @Override
  public StackComposite getControl() {
    return super.getControl();
  }
  
  @Override
  public void setSpacing(Spacing spacing) {
    
  }

  @Override
  public void setMargin(Margin margin) {
    
  }
  
  /**
   * The children are created inside the stack, and then the stored selection is applied.
   */
  @Override
  public StackComposite createControl(Composite parent, boolean layouting) {
    control = new StackComposite(parent);
    for (WidgetBase item: items) {
      // Each item builds its control with the stack as parent, so the stack's children follow the
      // order of the items array.
      item.createControl(control, true);
    }
    control.select(selection);
    return control;
  }
  
  @Override
  public void select(int index) {
    selection = index;
    if (control != null) control.select(index);
  }
  
  @Override
  public int getSelection() {
    return selection;
  }
  
}
