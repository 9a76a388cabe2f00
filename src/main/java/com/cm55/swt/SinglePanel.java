/*
 * Holds exactly one child item and lays it out in a one-column GridLayout, so it fills the panel
 * inside the margins. The item is set once, through the constructor or by a subclass calling
 * setItem before createControl runs.
 */
package com.cm55.swt;

import com.cm55.ui2.Component2;
import com.cm55.ui2.Separator2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * itemをひとつだけ含むパネルを構成する。
 */
public class SinglePanel extends BaseComposite implements Separator2 {

  protected WidgetBase item;
  
  protected SinglePanel(WidgetBase item) {
    setItem(item);
  }
  
  protected SinglePanel() {}
  
  protected void setItem(Component2 item) {
    // The item may be assigned only once, and it must be a WidgetBase or the cast fails with a
    // ClassCastException.
    assert this.item == null;
    this.item = (WidgetBase)item;
    addChildren(this.item);
    // Confirms that addChildren has linked the item to this panel as its parent.
    assert this.item.parent != null;
  }

  @Override
  public Composite createControl(Composite parent, boolean isolated) {
    // 自身のcontrolを生成 isolatedな場合は親から独立させる
    Composite control = isolated ? new Composite(parent, SWT.NONE) : parent;
    // When not isolated, this replaces the parent's own layout.
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
    control.setLayout(layout);
    // 子どものcontrolを生成
    Control child  = item.createControl(control, true);
    // FILL alignment together with grabbing excess space makes the child take the whole cell as
    // the panel resizes.
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.verticalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    gridData.grabExcessVerticalSpace = true;
    child.setLayoutData(gridData);
    return control;
  }
    
}
