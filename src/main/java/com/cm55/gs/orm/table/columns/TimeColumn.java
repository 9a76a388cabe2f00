/*
 * Time column adding nothing to TableColumn.TimeColumn; the field value's toString is shown as it
 * is.
 */
package com.cm55.gs.orm.table.columns;

import com.cm55.gs.orm.table.TableColumn;

/**
 * ソースのレコードのフィールド値を表示する列。
 */
public class TimeColumn extends TableColumn.TimeColumn {
  public TimeColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
