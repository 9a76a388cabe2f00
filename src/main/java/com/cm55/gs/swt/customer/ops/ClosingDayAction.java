/*
 * Menu operation that opens the closing-day dialog for the selected customers, using the owner's
 * dialog shell as the parent.
 */
package com.cm55.gs.swt.customer.ops;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.tree.OperationPanel.Operation;
import com.cm55.gs.swt.customer.ClosingDayPanel;

final class ClosingDayAction extends Operation {

  final CustomerActions owner;
  
  ClosingDayAction(CustomerActions owner, String caption) {
    owner.super(caption);
    this.owner = owner;
  }

  @Override
  protected void run(Node selectedNode, Long[] selectedIds) {
    // The whole selectedIds array and the owner's session go to the dialog, and selectedNode is
    // not used.
    new ClosingDayPanel.ClosingDayDialog(owner.dialog.getShell()).open(owner.session, selectedIds);
  }

}
