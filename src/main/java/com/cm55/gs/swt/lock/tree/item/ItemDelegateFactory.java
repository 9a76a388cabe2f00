/*
 * Abstract ItemManager whose only member, getItemDelegate, is left for an anonymous subclass to
 * return a delegate for each panel and node.
 */
package com.cm55.gs.swt.lock.tree.item;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;

/**
 * ノードのアイテムを表示するデリゲートを返す。アイテムパネルに{@link ItemManager}として設定される。
 */
public abstract class ItemDelegateFactory implements ItemManager {
  @Override
  public abstract ObjectItemDelegate getItemDelegate(ItemPanel panel, Node node);
}
