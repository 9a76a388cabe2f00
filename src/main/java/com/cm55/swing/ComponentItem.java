/*
 * Base for widgets that wrap one Swing component held in the inherited component field;
 * getWidget() returns it and addHandler binds events by method name.
 */
package com.cm55.swing;

import java.awt.Component;

/**
 * 一つのSwing部品（component）を保持するWidget。部品はコンストラクタで作る。
 */
public abstract class ComponentItem<T extends Component> extends BaseControl<T> {

  @Override
  protected T getWidget() {
    return component;
  }

  /** eventTypeのイベントをtargetのmethodNameメソッドで受ける */
  public void addHandler(Class<?> eventType, Object target, String methodName) {
    addNamedListener(eventType, target, methodName);
  }
}
