/*
 * Common control contract: enabled, visible and modified state, layout and redraw. getControl
 * returns the underlying toolkit control as whatever type the caller asks for. ControlRef carries
 * a single control reference.
 */
package com.cm55.ui2;

/**
 * NControlインターフェースは、SWTのコントロールを抽象化する２。
 *
 */
public interface Control2 extends Component2 {
  
  void setEnabled(boolean enable);
  
  boolean isEnabled();
  
  boolean isVisible();
  
  /** このコントロールが変更されたかどうかを判断する。 */
  boolean isModified();
  
  /** レイアウトの適用し、このコントロール以下の再レイアウトを行う。 */
  void layout();
  
  void redraw();
  
  /** @return コントロール参照　*/
  <C> C getControl();
  
  public static class ControlRef {
    public final Control2 control;
    public ControlRef(Control2 control) {
      this.control = control;
    }
  }

  
}
