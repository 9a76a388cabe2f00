/*
 * Base of the widget wrappers in this package. It extends EventBus2 so that widgets can post
 * events, and it holds the parent link, the control made by createControl, and a list of children.
 * getControl stays null until createControl runs. getWindow, getShell and getDisplay walk up the
 * parent chain when the answer is not available locally.
 */
package com.cm55.swt;

import com.cm55.ui2.Component2;
import com.cm55.ui2.Window2;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

abstract class WidgetBase<T extends Control> extends EventBus2 implements Component2 {

  private static final Logger logger = LogFactory2.getLogger(WidgetBase.class);
  
  // 事前にcreateControl()に渡されるコントロールの親
  protected WidgetBase<?> parent;
  
  /**
   * createControl()で生成されたコントロール
   */
  protected T control;

  /**
   * Implementations assign control and return it; most shown implementations expect layouting to
   * be true.
   */
  public abstract T createControl(Composite parent, boolean layouting);
  
  /**
   * @return このWidgetが保持するControlを返す。
   * 実行はcreateControl()より後である必要がある。
   */
  public T getControl() {
    return control;
  }
  
  protected ArrayList<WidgetBase> children = new ArrayList<WidgetBase>();

  /**
   * Null entries are skipped. Each added widget must not already have a parent, and this widget
   * becomes its parent.
   */
  protected void addChildren(WidgetBase... widgets) {
    for (WidgetBase widget: widgets) {
      if (widget == null) continue;
      assert (widget.parent == null);
      widget.parent = this;
      children.add(widget);
    }
  }

  @Override
  public Component2 getParent() { return parent; }

  @Override
  public Window2 getWindow() {
    // The search starts with this widget, so a widget that itself implements Window2 returns
    // itself. It returns null when no ancestor is a Window2.
    WidgetBase widget = (WidgetBase)this;
    while(widget != null) {
      if (widget instanceof Window2) return (Window2)widget;
      widget = widget.parent;
    }
    return null;
  }

  public Shell getShell() {

    if (logger.isTraceEnabled()) logger.trace(""+this.getClass());

    // Without a control, the shell is taken from the parent. This needs parent to be set, through
    // addChildren, on every widget up to one that has a control.
    if (control == null) {

      if (logger.isTraceEnabled()) logger.trace("Control is null ... "+this.getClass());

      return parent.getShell();
    }
    return control.getShell();
  }

  public Display getDisplay() {
    // The Display is found through the shell, so the same parent-chain rule applies.
    return getShell().getDisplay();
  }
}
