/*
 * Operation that puts the selected goods ids into the shared goods clipboard, using the session
 * held by the owning operation panel.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.clip.GoodsClipboard;

/**
 * 選択された商品レコードをクリップに入れる
 * 
 * 
 */
final class ClipAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  ClipAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    // The qualified super call binds this operation to the given panel as its enclosing instance;
    // outer is kept separately to reach session and dialog.
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    GoodsClipboard.getInstance().addGoods(outer.session, goodsIds);
  }
}
