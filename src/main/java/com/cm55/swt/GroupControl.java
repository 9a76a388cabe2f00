/*
 * Shows a single child widget inside a titled SWT Group that is filled by a FillLayout. The
 * caption may be set before or after createControl. A null caption leaves the group untitled until
 * setCaption supplies one.
 */
package com.cm55.swt;

import com.cm55.ui2.Caption;
import com.cm55.ui2.Margin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

class GroupControl extends GenericControl<Group> implements Caption {

  protected String text;
  protected WidgetBase<?> child;

  public GroupControl(String text, WidgetBase<?> widget) {
    this.text = text;
    this.child = widget;
  }

  @Override
  public Group getControl() {
    return super.getControl();
  }

  @Override
  public Group createControl(Composite composite, boolean layouting) {
    assert layouting;

    control = new Group(composite, SWT.NONE);

    if (text != null) {
      control.setText(text);
    }
    FillLayout layout = new FillLayout();
    // Margin(5, 5) feeds the FillLayout margins. The child is the only control filled, so it takes
    // the whole inner area.
    Margin margin = new Margin(5, 5);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
    control.setLayout(layout);
    child.createControl(control, true);
    return control;
  }

  @Override
  public Caption setCaption(String s) {
    text = s;
    if (control != null) control.setText(text);
    return this;
  }

}
