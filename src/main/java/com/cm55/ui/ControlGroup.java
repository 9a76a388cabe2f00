/*
 * Puts one shared listener on every control in the array. Each modification recomputes isValid
 * over the whole group and reports the result to onValidityChanged, which subclasses override.
 * isValid is true only when all controls are valid, so an empty group is valid; isModified is true
 * as soon as one control is modified.
 */
package com.cm55.ui;

/**
 * Controlのグループを表します。
 */
public class ControlGroup {

  protected BaseControl[] controls;

  public ControlGroup(BaseControl[] controls) {
    this.controls = controls;
    BaseControl.ModifiedListener listener = new BaseControl.ModifiedListener() {
      public void onModified(BaseControl c) {
        onControlChanged(c);
      }
    };
    for (int i = 0; i < controls.length; i++)
      controls[i].addModifiedListener(listener);
  }

  protected void onControlChanged(BaseControl c) {
    onValidityChanged(isValid());
  }

  /**
   * コントロールが変更されるたびに、このグループが正当かどうかを通知する。サブクラスでオーバーライドされる。
   */
  protected void onValidityChanged(boolean sane) {

  }

  public boolean isValid() {
    for (int i = 0; i < controls.length; i++) {
      if (!controls[i].isValid())
        return false;
    }
    return true;
  }

  public boolean isModified() {
    for (int i = 0; i < controls.length; i++) {
      if (controls[i].isModified())
        return true;
    }
    return false;
  }

}
