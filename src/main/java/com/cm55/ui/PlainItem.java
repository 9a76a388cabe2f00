package com.cm55.ui;

/**
 * プレインアイテム
 * <p>
 * 変数名のみを持つ。
 * </p>
 *
 */
public class PlainItem extends NamedValue {

  public PlainItem(String varname) {
    // Only the variable name is held; no text or action.
    super(varname);
  }
}
