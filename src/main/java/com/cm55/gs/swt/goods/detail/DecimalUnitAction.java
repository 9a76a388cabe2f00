/*
 * Operation that opens the decimal point and unit settings for the selected goods, on the owning
 * dialog's shell and with the panel's session.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.goods.fractions.FractionSettings;

/**
 * 「小数点・単位」設定パネルを開く
 * 
 * 
 */
final class DecimalUnitAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  DecimalUnitAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // The settings launcher receives the whole id array at once, so every selected goods is set in
    // one run.
    new FractionSettings.Launcher(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
