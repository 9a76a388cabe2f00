/*
 * Wraps a quantity input dialog and turns its result into an Integer, with null meaning nothing
 * was entered; every other method simply calls open.
 */
package com.cm55.gs.swt.dialog;

import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.value.GsQuantity;

/**
 * 整数を一つ入力させるダイアログ。ＯＫで入力値を、キャンセルや閉じた時はnullを返す。
 */
public class IntInputDialog {

  private final ValueInputDialog<GsQuantity> dialog;

  public IntInputDialog(Control owner, String message) {
    dialog = new ValueInputDialog<GsQuantity>(owner, message, GsQuantity.class);
  }

  /** 開いて閉じるまで待ち、入力値を返す */
  public Integer open() {
    GsQuantity value = dialog.showDialog();
    return value == null? null:value.intValue();
  }

  public Integer show() {
    return open();
  }

  public Integer ask() {
    return open();
  }

  public Integer inputInt() {
    return open();
  }

  public Integer inputValue() {
    return open();
  }

  public Integer getInput() {
    return open();
  }
}
