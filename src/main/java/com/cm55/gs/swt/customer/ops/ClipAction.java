/*
 * Menu operation that puts the ids of the selected customers into the shared customer clipboard,
 * using the owning panel's session.
 */
package com.cm55.gs.swt.customer.ops;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.tree.OperationPanel.Operation;
import com.cm55.gs.swt.clip.CustomerClipboard;

final class ClipAction extends Operation {
  final CustomerActions owner;
  
  ClipAction(CustomerActions owner, String caption) {
    // Operation is an inner class of OperationPanel, so the qualified super call makes owner its
    // enclosing instance.
    owner.super(caption);
    this.owner = owner;
  }

  @Override
  protected void run(Node selectedNode, Long[] selectedIds) {
    CustomerClipboard.getInstance().addToClip(owner.session, selectedIds);
  }
}
