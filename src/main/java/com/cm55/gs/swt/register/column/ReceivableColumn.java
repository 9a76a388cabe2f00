/*
 * Numeric grid column that shows, for each row, the receivable of that row's trade handler in the
 * panel's sale list.
 */
package com.cm55.gs.swt.register.column;

final class ReceivableColumn extends ReceivePanel.NumberColumn {
  ReceivableColumn(ReceivePanel panel, String title, String sample) {
    panel.super(title, sample);
    this.panel=panel;
  }
  @Override
  int amountOf(int row) { return panel.saleList.getHandler(row). getReceivable().intValue(); }
  final ReceivePanel panel;
}
