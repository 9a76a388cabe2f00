/*
 * Base for wrappers around a single SWT control of type T. Enable, visibility, focus, redraw and
 * dispose queries are forwarded to the control, so they need the control already created by
 * createControl. Listeners and fired events go through an event bus owned by each wrapper. The
 * modified flag is set by subclasses and cleared by layout().
 */
package com.cm55.swt;

import com.cm55.ui2.Control2;
import com.cm55.util.EventBus;
import com.cm55.util.EventBus2;
import com.cm55.util.TaskRunner;

import org.eclipse.swt.widgets.Control;

abstract class ControlWrapper<T extends Control> extends WidgetBase<T> implements Control2 {      
  
  /**
   * Each wrapper has its own bus, so fireEvent reaches only the listeners registered on this
   * wrapper.
   */
  private EventBus dispatcher = new EventBus2(); 

  /**
   * イベント配送に使うTaskRunnerをセットする。
   */
  public void setDispatcher(TaskRunner executor) {
    dispatcher.setExecutor(executor);
  }
  
  /**
   * 変更フラグ
   */
  protected boolean modified;
  
  /**
   * スロットのgetter/setter
   */
  public boolean isModified() { return modified; }
  /**
   * Subclasses call this when their value changes; the flag stays set until layout() is called.
   */
  protected void markModified() { modified = true; }
  
  public void setEnabled(boolean v) {
    control.setEnabled(v);
  }
  
  public boolean isEnabled() { return control.isEnabled(); }
  
  public void setVisible(boolean v) {
    control.setVisible(v);
  }
  
  public boolean isVisible() { return control.isVisible(); }


  
  /**
   * 変更フラグをクリアする。
   */
  public void layout() {
    // Only the modified flag is reset here; the SWT control's layout is not touched.
    modified = false;
  }

  public boolean isDisposed() {
    return control.isDisposed();
  }

  public void redraw() {
    control.redraw();
  }
  
  public void setFocus() {
    control.setFocus();
  }

  public void addListenerMethod(Class eventType, Object target, String methodKey) {
    dispatcher.addNamedListener(eventType, target, methodKey);    
  }

  public void removeListenerMethod(Class eventType, Object target, String methodKey) {
    dispatcher.removeListener(eventType, target);
  }

  @Override
  public void addListener(Class eventType, Object listener) {
    dispatcher.addListener(eventType, listener);
  }

  @Override
  public void removeListener(Class eventType, Object listener) {
    dispatcher.removeListener(eventType, listener);
  }

  
  /**
   * 指定したイベントをリスナー群に送信する。
   */
  @Override
  public void fireEvent(Object event) {
    dispatcher.post(event);
  }  
  
}
