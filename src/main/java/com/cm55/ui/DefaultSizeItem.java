package com.cm55.ui;

/**
 * デフォルトサイズのアイテム
 */
public class DefaultSizeItem extends SizedBase {

  public DefaultSizeItem() {
    super();
    // 42 is SwtUtils.IME_HIRAGANA: the text opens with hiragana input.
    fieldFlags = SwtUtils.IME_HIRAGANA;
  }
}
