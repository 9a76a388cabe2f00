/*
 * Base for leaf controls. Subclasses create their Swing component in the constructor and store it
 * in component. getControl and the enabled and visible accessors read that field directly, and
 * realize reaches it through getWidget, so it must be set before any of them runs.
 */
package com.cm55.swing;

import com.cm55.ui2.Control2;

import java.awt.Component;

public abstract class BaseControl<T extends Component> extends Item<T> implements Control2 {

  protected T component;

  @Override
  protected T realize() {
    return getWidget();
  }

  @Override
  protected abstract T getWidget();

  @Override
  public void layout() {}

  @SuppressWarnings("unchecked")
  @Override
  public <C> C getControl() {
    return (C) component;
  }

  @Override
  public void setEnabled(boolean value) {
    component.setEnabled(value);
  }

  @Override
  public boolean isEnabled() {
    return component.isEnabled();
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public boolean isVisible() {
    return component.isVisible();
  }

  @Override
  public void redraw() {

  }
}
