/*
 * Operation that opens the replenish-point settings dialog for the selected goods at the single
 * displayed depot.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.inventory.ReplenishSettings;
import com.cm55.ui.SwtUtils;

/**
 * 補充点設定
 * 
 * 
 */
final class ReplenishPointAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  ReplenishPointAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node node, Long[] goodsIds) {
    Depot.DepotStore depotStore = outer.session.getStore(Depot.class);
    // A null result means no single displayed depot was found, so the user gets a notice on the
    // operation's shell and no dialog opens.
    Depot depot = depotStore.findSoleDisplayed();
    if (depot == null) {
      SwtUtils.showNotice(getShell(), "陳列対象デポ複数の場合にまだ対応していません");
      return;
    }
    // The depot and the goods ids travel together as one ReplenishInput instead of as separate
    // arguments.
    new ReplenishSettings.ReplenishSettingsDialog(outer.dialog.getShell()).execute(outer.session, //
        new ReplenishSettings.ReplenishInput(depot, goodsIds)//
    );
  }
}
