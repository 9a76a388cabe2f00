/*
 * Carries the sender and the selected nodes; nodes and selectedNodes refer to the same array, so a
 * change made through either one shows in both.
 */
package com.cm55.gs.swt.lock.tree.node;

import com.cm55.gs.db.br.ClassTree.Node;

/**
 * ツリーパネルでノードの選択が変わった。選択ノードは{@link #selectedNodes}、同じ配列を{@link #nodes}でも読む。
 */
public class NodeSelectEvent {
  public final Object sender;
  public final Node[] selectedNodes;
  public final Node[] nodes;

  public NodeSelectEvent(Object sender, Node[] selectedNodes) {
    this.sender = sender;
    this.selectedNodes = selectedNodes;
    this.nodes = selectedNodes;
  }
}
