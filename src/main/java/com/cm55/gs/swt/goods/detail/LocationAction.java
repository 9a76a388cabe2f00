/*
 * Operation that opens the goods location window for the selected goods, on the owning dialog's
 * shell and with the panel's session.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.goods.GoodsLocationPanel;

/**
 * ロケ設定
 * 
 * 
 */
final class LocationAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  LocationAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // Every selected id is passed at once, so the locations of all of them are set in one window.
    new GoodsLocationPanel.GoodsLocationWindow(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
