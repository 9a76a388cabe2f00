/*
 * Item panel created with its constructor flag false, the viewing variant.
 */
package com.cm55.gs.swt.lock.tree.item;

import com.cm55.gs.swt.browse.tree.ItemPanel;

/** 参照用のアイテムパネル */
public class ItemViewPanel extends ItemPanel {
  public ItemViewPanel() {
    super(false);
  }
}
