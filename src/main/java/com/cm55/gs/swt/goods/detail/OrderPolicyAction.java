/*
 * Operation that opens the order policy editor dialog for the selected goods, parented on the
 * owning dialog's shell.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.supplier.order.OrderPolicyEditor;

final class OrderPolicyAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  OrderPolicyAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // Session and all selected ids are passed together; the node argument is not used.
    new OrderPolicyEditor.Dialog(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
