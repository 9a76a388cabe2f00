/*
 * Operation that prints labels for the selected goods through a goods label print dialog parented
 * on the owning dialog's shell.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.label.GoodsLabelPrintPanel;

final class LabelPrintAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  LabelPrintAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node anyNode, Long[] goodsIds) {

    GoodsLabelPrintPanel.GoodsLabelPrintDialog dialog = new GoodsLabelPrintPanel.GoodsLabelPrintDialog(outer.dialog.getShell(), false);
    // printGoods receives the session and the full id array in one call; the node argument is
    // ignored.
    dialog.printGoods(outer.session, goodsIds);
  }
}
