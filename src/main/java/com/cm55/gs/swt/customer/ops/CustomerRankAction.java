/*
 * Menu operation that opens the rank editor for the selected customers, using the owner's dialog
 * shell as the parent and the owner's session.
 */
package com.cm55.gs.swt.customer.ops;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.tree.OperationPanel.Operation;
import com.cm55.gs.swt.customer.rank.RankSetWindow;

final class CustomerRankAction extends Operation {

  final CustomerActions owner;
  
  CustomerRankAction(CustomerActions owner, String caption) {
    owner.super(caption);
    this.owner = owner;
  }

  @Override
  protected void run(Node selectedNode, Long[] selectedIds) {
    // selectedNode is ignored, and the rank editor receives all selected ids together with the
    // owner's session.
    new RankSetWindow.RankSetEditor(owner.dialog.getShell()).open(owner.session, selectedIds);
  }

}
