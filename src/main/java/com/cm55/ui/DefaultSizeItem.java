package com.cm55.ui;

/**
 * デフォルトサイズのアイテム
 */
public class DefaultSizeItem extends SizedBase {

  public DefaultSizeItem() {
    super();
    // Default size is 42 units.
    size = 42;
  }
}
