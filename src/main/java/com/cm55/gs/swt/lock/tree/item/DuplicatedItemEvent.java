/*
 * Immutable pair of a node and an item, passed to listeners that should select that item within
 * that node.
 */
package com.cm55.gs.swt.lock.tree.item;

import com.cm55.gs.db.br.ClassTree;

/**
 * 複数のノードにあるアイテムについて、別の所属ノード{@link #node}でそれを選択するよう求める。
 */
public class DuplicatedItemEvent {
  public final ClassTree.Node node;
  public final ClassTree.Item item;

  public DuplicatedItemEvent(ClassTree.Node node, ClassTree.Item item) {
    this.node = node;
    this.item = item;
  }
}
