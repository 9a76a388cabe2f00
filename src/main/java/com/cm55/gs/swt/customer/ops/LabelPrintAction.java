/*
 * Menu operation that prints address labels for the selected customers through a customer label
 * window.
 */
package com.cm55.gs.swt.customer.ops;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.tree.OperationPanel.Operation;
import com.cm55.gs.swt.label.CustomerLabelPage;

final class LabelPrintAction extends Operation {
  
  final CustomerActions owner;
  
  LabelPrintAction(CustomerActions owner, String caption) {
    owner.super(caption);
    this.owner = owner;
  }

  @Override
  protected void run(Node selectedNode, Long[] selectedIds) {
    // The window is created for this run only, with the owner's dialog shell as its parent, and it
    // prints labels for the selected ids using the owner's session.
    CustomerLabelPage.CustomerLabelWindow window = new CustomerLabelPage.CustomerLabelWindow(owner.dialog.getShell(), false);
    window.printCustomers(owner.session, selectedIds);
  }
}
