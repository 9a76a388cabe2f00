/*
 * Column specification with three constructors that forward the name and, optionally, the source
 * and field name to GridColumn.
 */
package com.cm55.gs.orm.grid;

/**
 * グリッドの列の指定。
 */
public class ColumnSpec extends GridColumn {
  public ColumnSpec(String name) {
    super(name);
  }

  public ColumnSpec(String name, Object source) {
    super(name, source);
  }

  public ColumnSpec(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
