/*
 * Operation that opens the expiry type settings dialog for the selected goods, parented on the
 * owning dialog's shell and run with the panel's session.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.goods.ExpiryTypeSettings;

/**
 * 期限タイプ設定パネルを開く
 * 
 * 
 */
final class ExpiryAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  ExpiryAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    new ExpiryTypeSettings.ExpiryTypeDialog(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
