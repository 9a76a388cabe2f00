/*
 * Operation that opens the standard shipping fare dialog for the selected goods, on the owning
 * dialog's shell and with the panel's session.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.goodsprice.CarfareSettingEditor;

/**
 * 標準運賃設定
 */
final class StandardShippingAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  StandardShippingAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // Session and all selected ids are passed in one execute call; the node argument is not used.
    new CarfareSettingEditor.CarfareDialog(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
