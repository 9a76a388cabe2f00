/*
 * Base for Swing-backed widgets that also act as event buses. getWindow and getComponent forward
 * up the parent chain set by setParent until an ancestor overrides them, as FrameWindow does for
 * getComponent, so the parent must be set before either call.
 */
package com.cm55.swing;

import com.cm55.ui2.Component2;
import com.cm55.ui2.Window2;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.awt.Component;

public abstract class AbstractWidget<T extends Component> extends EventBus2 implements Component2 {

  private static final Logger log = LogFactory2.getLogger(AbstractWidget.class);

  protected AbstractWidget parent;

  protected void setParent(AbstractWidget parent) {
    this.parent = parent;
  }

  @Override
  public Window2 getWindow() {
    return parent.getWindow();
  }

  @Override
  public Component2 getParent() {
    return parent;
  }

  public Component getComponent() {
    if (log.isTraceEnabled()) {
      log.trace("getComponent this:" + this.getClass());
    }
    return parent.getComponent();
  }

  protected abstract T getWidget();
}
