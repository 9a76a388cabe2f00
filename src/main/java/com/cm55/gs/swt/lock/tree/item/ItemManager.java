/*
 * Single-method contract that chooses which ObjectItemDelegate draws a node's items in a given
 * panel.
 */
package com.cm55.gs.swt.lock.tree.item;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;

/**
 * アイテムパネルに表示するノードごとに、アイテムの表示を受け持つデリゲートを返す。
 */
public interface ItemManager {
  ObjectItemDelegate getItemDelegate(ItemPanel panel, Node node);
}
