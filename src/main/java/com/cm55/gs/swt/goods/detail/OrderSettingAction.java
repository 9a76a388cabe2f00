/*
 * Operation that opens the order and replenishment setting dialog for the selected goods, on the
 * owning dialog's shell.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.inventory.OrderReplenishSettings;

final class OrderSettingAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  OrderSettingAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // Session and the full id array go to one execute call; the node argument is unused.
    new OrderReplenishSettings.SettingDialog(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
