/*
 * Opens the general goods export dialog for the selected goods ids, and shows a notice instead
 * when there are no ids.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.exportsettings.ExportPanel;
import com.cm55.ui.SwtUtils;

final class ExportAction extends OperationPanel.Operation {

  final GoodsOperationPanel outer;

  ExportAction(GoodsOperationPanel outer, OperationPanel operationPanel, String title) {
    operationPanel.super(title);
    this.outer = outer;
  }

  @Override
  protected void run(ClassTree.Node anyNode, Long[] goodsIds) {

    // Null and empty id arrays both stop here with a notice, so the export dialog is only built
    // when at least one goods is selected.
    if (goodsIds == null || goodsIds.length == 0) {
      SwtUtils.showNotice(getShell(), "データがありません");
      return;
    }
    // The dialog is parented on this operation's own getShell(), while the sibling operations open
    // their dialogs on outer.dialog's shell.
    new ExportPanel.ExportDialog<GoodsExporter.General, Long[]>(getShell(), new ExportPanel.GoodsExportPanel<GoodsExporter.General, Long[]>())
        .runExport(outer.session, GoodsExporter.General.class, goodsIds);
  }
}
