package com.cm55.gs.swt.register.column;

final class AClosure4 extends ReceivePanel.GridColumn {
  AClosure4(ReceivePanel panel, String title, String sample) {
    panel.super(title, sample);
    this.panel=panel;
  }
  @Override
  public String getCellText(int row) {
    // This column always shows an empty cell.
    return "";
  }  
  final ReceivePanel panel;
}
