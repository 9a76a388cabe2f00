/*
 * Operation that opens the staple category setting dialog for the selected goods, using the owning
 * dialog's shell and the panel's session.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.goods.staple.StapleKindSettingPanel;

/**
 * 「定番区分」設定パネルを開く
 * 
 * 
 */
final class FixedCategoryAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  FixedCategoryAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // All selected ids go to the dialog in a single execute call; the node argument is not used.
    new StapleKindSettingPanel.SettingDialog(outer.dialog.getShell()).execute(outer.session,  goodsIds);
  }
}
