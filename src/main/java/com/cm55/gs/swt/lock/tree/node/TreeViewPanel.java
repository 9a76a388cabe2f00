/*
 * Node panel constructed with its flag false, the viewing variant.
 */
package com.cm55.gs.swt.lock.tree.node;

import com.cm55.gs.swt.tree.NodePanel;

/** 参照用のツリーパネル。ノードの作成・名称変更・削除はできない */
public class TreeViewPanel extends NodePanel {
  public TreeViewPanel() {
    super(false);
  }
}
