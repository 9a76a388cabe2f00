/*
 * Opens a value input dialog for prices with fractions allowed and returns the entered price, or
 * null when cancelled.
 */
package com.cm55.gs.swt.dialog;

import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.value.GsPrice;

/**
 * 単価を入力させるダイアログ。小数を入力できる。
 */
public class PriceInputDialog {

  private final ValueInputDialog<GsPrice> dialog;

  public PriceInputDialog(Control owner, String message) {
    dialog = new ValueInputDialog<GsPrice>(owner, message, GsPrice.class);
    dialog.setAllowFraction(true);
  }

  /** 開いて閉じるまで待ち、入力値を返す。キャンセルならnull */
  public GsPrice open() {
    return dialog.showDialog();
  }
}
