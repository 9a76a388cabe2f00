/*
 * Item panel created with its constructor flag true, the editing variant.
 */
package com.cm55.gs.swt.lock.tree.item;

import com.cm55.gs.swt.browse.tree.ItemPanel;

/** 編集用のアイテムパネル。デリゲートは編集用のメニューを出す */
public class ItemEditorPanel extends ItemPanel {
  public ItemEditorPanel() {
    super(true);
  }
}
