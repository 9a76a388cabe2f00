/*
 * Deletes each selected goods record after the user confirms, then reports how many could not be
 * deleted. Each id is looked up, deleted with its relations and then removed from the class tree;
 * a DbException on one record is counted and the loop moves on to the next id.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.ui.SwtUtils;

import org.eclipse.swt.widgets.Shell;

/**
 * 商品を削除する
 * 
 */
final class DeleteGoodsAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  DeleteGoodsAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    Shell shell = outer.dialog.getShell();
    // Returning here when the user declines leaves every record untouched.
    if (!SwtUtils.askRetry(shell, "" + "これら " + goodsIds.length + " 個の商品を削除します\n" + "※既に使用されている場合は削除できません")) {
      return;
    }

    Goods.GoodsStore goodsStore = outer.session.getStore(Goods.class);
    int exceptionCount = 0;
    for (Long goodsId : goodsIds) {
      Goods goods = goodsStore.findRecord(goodsId);
      ClassTree.ClassTreeStore classTreeStore = outer.session.getStore(ClassTree.class);
      try {
        goods.deleteWithRelations(null);
        // Tree membership is removed only once the goods is deleted, so goods kept keep their class.
        classTreeStore.removeRecord(goods);
      } catch (DbException ex) {
        // Failures are counted instead of rethrown, so one goods in use does not stop the rest;
        // for example 5 ids with 2 failures deletes 3 and reports 2.
        exceptionCount++;
      }
    }
    if (exceptionCount > 0) {
      SwtUtils.showNotice(shell, exceptionCount + " 個の商品は削除できませんでした");
    }
  }
}
