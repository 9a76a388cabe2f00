/*
 * String column adding nothing to TableColumn.StringColumn; the field value's toString is shown,
 * and null as empty.
 */
package com.cm55.gs.orm.table.columns;

import com.cm55.gs.orm.table.TableColumn;

/**
 * ソースのレコードのフィールド値を表示する列。
 */
public class StringColumn extends TableColumn.StringColumn {
  public StringColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
