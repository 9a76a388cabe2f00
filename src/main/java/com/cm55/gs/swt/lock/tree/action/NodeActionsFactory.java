/*
 * Abstract TreeNodeManager that redeclares createNodeActions so an anonymous subclass can supply
 * the node actions for each class tree.
 */
package com.cm55.gs.swt.lock.tree.action;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.lock.tree.node.TreeNodeManager;
import com.cm55.gs.swt.tree.NodeActions;

/**
 * 分類ツリーの種類に応じたNodeActionsを作成する。ツリーパネルに{@link TreeNodeManager}として設定される。
 */
public abstract class NodeActionsFactory implements TreeNodeManager {
  @Override
  public abstract NodeActions createNodeActions(ClassTree classTree);
}
