/*
 * Single-method contract that builds the NodeActions used for one class tree.
 */
package com.cm55.gs.swt.lock.tree.node;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.NodeActions;

/**
 * ツリーパネルに表示される分類ツリーごとに、ノードの表示とメニュー動作を提供する。
 */
public interface TreeNodeManager {
  NodeActions createNodeActions(ClassTree classTree);
}
