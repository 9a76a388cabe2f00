/*
 * Base for window items such as DialogItem, holding the margin and giving chainable operations on
 * the wrapped AWT window; each returns this cast to W so calls chain on the concrete type.
 */
package com.cm55.swing;

import java.awt.Dimension;
import java.awt.Window;

import com.cm55.ui2.Margin;
import com.cm55.ui2.Window2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

abstract class WindowBase<T extends Window, W extends Window2> extends MarginItem<T> implements Window2<W> {

  private static final Logger log = LogFactory2.getLogger(WindowBase.class);
    
  protected WindowBase(Margin margin) {
    this.margin = margin;
  }
  
  @Override
  public Window2 getWindow() {
    return this;
  }
  
  /**
   * setLocationRelativeTo(null) centres the window on the screen.
   */
  @SuppressWarnings("unchecked")
  public W centerOnScreen() { 
    ((Window)component).setLocationRelativeTo(null);
    return (W)(this);
  }

  public W packWindow() {
    ((Window)component).pack();
    return (W)this;
  }

  public W close() {
    if (log.isTraceEnabled()) log.trace("close " + getClass());
    ((Window)component).setVisible(false);
    return (W)this;
  }

  public W setWindowSize(int width, int height) {
    ((Window)component).setSize(width, height);
    return (W)this;
  }

  
  public Dimension getSize() {
    return ((Window)component).getSize();
  }
  
}
