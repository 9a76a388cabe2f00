/*
 * Operation that opens the main supplier setting task for the selected goods, passing the owning
 * dialog's shell and the panel's session.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.supplier.mainsupplier.MainSupplierPanel;

/**
 * 主仕入先の一括設定
 * 
 * 
 */
final class MainSupplierAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  MainSupplierAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // The whole id array goes to one task, so all selected goods are set through a single execute
    // call.
    new MainSupplierPanel.SupplierSettingTask(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
