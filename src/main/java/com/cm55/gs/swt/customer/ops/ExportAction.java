/*
 * Menu operation that exports the selected customers through an export dialog set up for the
 * general customer exporter.
 */
package com.cm55.gs.swt.customer.ops;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.swt.tree.OperationPanel.Operation;
import com.cm55.gs.swt.exportsettings.ExportPanel.CustomerExportPanel;
import com.cm55.gs.swt.exportsettings.ExportPanel.ExportDialog;
import com.cm55.ui.SwtUtils;

final class ExportAction extends Operation {

  final CustomerActions owner;

  ExportAction(CustomerActions owner, String caption) {
    owner.super(caption);
    this.owner = owner;
  }

  @Override
  protected void run(Node selectedNode, Long[] selectedIds) {
    // An empty selection shows a notice and returns before any dialog is built, so the export
    // never receives an empty id array.
    if (selectedIds.length == 0) {
      SwtUtils.showNotice(getShell(), "データがありません");
      return;
    }
    // One dialog and one customer export panel, both typed for General rows and Long[] input, run
    // the export with the owner's session and the selected ids.
    new ExportDialog<CustomerExporter.General, Long[]>(getShell(), new CustomerExportPanel<CustomerExporter.General, Long[]>())
      .runExport(owner.session,CustomerExporter.General.class, selectedIds);
  }

}
