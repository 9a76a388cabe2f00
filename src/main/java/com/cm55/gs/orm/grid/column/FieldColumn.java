/*
 * Field-bound GridColumn; its only constructor requires a field name and forwards all three
 * arguments.
 */
package com.cm55.gs.orm.grid.column;

import com.cm55.gs.orm.grid.GridColumn;

/**
 * ソースのレコードのフィールド値を表示する列。
 */
public class FieldColumn extends GridColumn {
  public FieldColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
