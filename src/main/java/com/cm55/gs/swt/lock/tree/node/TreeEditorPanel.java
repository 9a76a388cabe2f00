/*
 * Node panel constructed with its flag true, the editing variant.
 */
package com.cm55.gs.swt.lock.tree.node;

import com.cm55.gs.swt.tree.NodePanel;

/** 編集用のツリーパネル。ノードの作成・名称変更・削除、アイテムのドロップができる */
public class TreeEditorPanel extends NodePanel {
  public TreeEditorPanel() {
    super(true);
  }
}
