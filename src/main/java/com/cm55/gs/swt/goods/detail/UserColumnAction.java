/*
 * Operation that opens the user-column free input window for the selected goods, parented on the
 * owning dialog's shell.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.usercolumn.UserColumnInputPanel;

/**
 * ユーザ列の自由入力編集を実行
 * 
 * 
 */
final class UserColumnAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  UserColumnAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    // The ids are wrapped together with Goods.class into one InputParams value, which is then
    // passed to the window along with the session.
    UserColumnInputPanel.InputParams input = new UserColumnInputPanel.InputParams(Goods.class, goodsIds);
    new UserColumnInputPanel.UserColumnInputWindow(outer.dialog.getShell()).execute(outer.session, input);
  }
}
