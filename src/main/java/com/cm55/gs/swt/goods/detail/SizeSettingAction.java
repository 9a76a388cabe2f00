/*
 * Operation that opens the goods size editor for the selected goods, parented on the owning
 * dialog's shell and run with the panel's session.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.goods.GoodsSizeGrid;

/**
 * サイズの設定を行う
 * 
 */
final class SizeSettingAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  SizeSettingAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // The editor receives the whole id array in one execute call; the node argument is ignored.
    new GoodsSizeGrid.SizeEditorPanel(outer.dialog.getShell()).execute(outer.session, goodsIds);
  }
}
