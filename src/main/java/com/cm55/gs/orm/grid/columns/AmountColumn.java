/*
 * Money column that reads the row's raw value as a Number and formats it with GsMoney, showing an
 * empty cell when the value is null.
 */
package com.cm55.gs.orm.grid.columns;

import com.cm55.gs.orm.grid.ColumnDef;

/**
 * 金額を右寄せで表示する列。値はgetObjectで得る。
 */
public class AmountColumn extends ColumnDef {
  public AmountColumn(String name, Object source) {
    super(name, source, null);
    alignment = 2;
  }

  /** row行目の金額 */
  protected java.lang.Number getObject(int row) {
    // The cast throws ClassCastException if the row's value is not a Number.
    return (java.lang.Number) valueAt(row);
  }

  @Override
  public String getCellText(int row) {
    java.lang.Number value = getObject(row);
    // Null becomes an empty string, so GsMoney is never built for an empty cell.
    return value == null ? "" : new com.cm55.gs.db.value.GsMoney(value).toString();
  }
}
