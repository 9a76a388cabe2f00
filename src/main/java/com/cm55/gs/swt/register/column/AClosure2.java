package com.cm55.gs.swt.register.column;

import com.cm55.gs.bl.billing.CreditAllocation;

final class AClosure2 extends ReceivePanel.GridColumn {
  AClosure2(ReceivePanel panel, String title, String sample) {
    panel.super(title, sample);
    this.panel = panel;
  }
  @Override
  public String getCellText(int row) {
    CreditAllocation.Entry slv =  panel.saleList.getEntry(row);
    // The date and description are joined by a full-width space.
    return slv.getDate().toString()+"　"+slv.getDescription();
  }
  final ReceivePanel panel;  
}
