/*
 * Wraps a quantity input dialog whose fraction setting can be chained. Every setter variant,
 * including setInitialValue, only sets whether fractions are allowed, and every getter variant
 * just opens the dialog.
 */
package com.cm55.gs.swt.dialog;

import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.value.GsQuantity;

/**
 * 数量を入力させるダイアログ。小数は{@link #setFractionAllowed(boolean)}で許す。
 */
public class QuantityInputDialog {

  private final ValueInputDialog<GsQuantity> dialog;

  public QuantityInputDialog(Control owner, String message) {
    dialog = new ValueInputDialog<GsQuantity>(owner, message, GsQuantity.class);
  }

  /** 小数を入力できるか */
  public QuantityInputDialog setFractionAllowed(boolean value) {
    // Returns this so it can be chained before open.
    dialog.setAllowFraction(value);
    return this;
  }

  public QuantityInputDialog setAllowFraction(boolean value) {
    return setFractionAllowed(value);
  }

  public QuantityInputDialog allowFraction(boolean value) {
    return setFractionAllowed(value);
  }

  public QuantityInputDialog setFraction(boolean value) {
    return setFractionAllowed(value);
  }

  /** 小数を入力できるか。商品の端数数量フラグを与える */
  public QuantityInputDialog setInitialValue(boolean fractionAllowed) {
    return setFractionAllowed(fractionAllowed);
  }

  /** 開いて閉じるまで待ち、入力値を返す。キャンセルならnull */
  public GsQuantity open() {
    return dialog.showDialog();
  }

  public GsQuantity showDialog() {
    return open();
  }

  public GsQuantity inputQuantity() {
    return open();
  }

  public GsQuantity askValue() {
    return open();
  }
}
