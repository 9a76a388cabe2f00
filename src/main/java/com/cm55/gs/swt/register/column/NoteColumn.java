/*
 * Grid column for the owning ReceivePanel whose cell text is an empty string for every row.
 */
package com.cm55.gs.swt.register.column;

final class NoteColumn extends ReceivePanel.GridColumn {
  NoteColumn(ReceivePanel panel, String title, String sample) {
    panel.super(title, sample);
    this.panel=panel;
  }
  @Override
  public String getCellText(int row) {
    return "";
  }  
  final ReceivePanel panel;
}
