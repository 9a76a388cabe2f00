/*
 * Column spec that shows a source record's named field as text, adding nothing to ColumnSpec.
 */
package com.cm55.gs.orm.table.column;

import com.cm55.gs.orm.table.ColumnSpec;

/**
 * ソースのレコードのフィールド値を表示する列。
 */
public class FieldColumn extends ColumnSpec {
  public FieldColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
