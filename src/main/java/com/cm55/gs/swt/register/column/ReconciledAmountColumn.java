/*
 * Numeric grid column that shows, for each row, the amount already reconciled on that row's trade
 * handler, as given by intValue.
 */
package com.cm55.gs.swt.register.column;

final class ReconciledAmountColumn extends ReceivePanel.NumberColumn {
  ReconciledAmountColumn(ReceivePanel panel, String title, String sample) {
    panel.super(title, sample);
    this.panel = panel;
  }
  @Override
  int amountOf(int row) { return panel.saleList.getHandler(row).getReconciled().intValue(); }
  final ReceivePanel panel;
}
