/*
 * A tree panel, read-only unless constructed with true, that hooks itself into the NodeActions
 * given to bindActions by setting their nodePanel field.
 */
package com.cm55.gs.swt.tree;

/**
 * 分類ツリーのパネル。表示するツリーのNodeActionsにこのパネルを結びつける。
 */
public class NodePanel extends com.cm55.gs.swt.browse.tree.TreePanel {

  public NodePanel() {
    super(false);
  }

  public NodePanel(boolean editable) {
    super(editable);
  }

  @Override
  protected void bindActions(NodeActions actions) {
    actions.nodePanel = this;
  }
}
