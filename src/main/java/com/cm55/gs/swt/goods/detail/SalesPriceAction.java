/*
 * Operation that opens the sales price editor dialog for the selected goods, on the owning
 * dialog's shell and with the panel's session.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.goodsprice.SalesPriceEditor;

/**
 * 売価設定
 */
final class SalesPriceAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  SalesPriceAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // All selected ids go to the editor at once; the node argument is not used.
    new SalesPriceEditor.SalesPriceDialog(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
