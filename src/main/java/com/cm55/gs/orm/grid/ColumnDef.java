/*
 * Column definition that only forwards the name, source and field name to ColumnSpec.
 */
package com.cm55.gs.orm.grid;

/**
 * グリッドの列の定義。
 */
public class ColumnDef extends ColumnSpec {
  public ColumnDef(String name) {
    super(name);
  }

  public ColumnDef(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
