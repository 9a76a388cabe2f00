/*
 * Abstract column spec; the name-only constructor sets no source, so every cell reads as empty.
 */
package com.cm55.gs.orm.table;

/**
 * 表示する列の指定。
 */
public abstract class ColumnSpec extends TableColumn {
  public ColumnSpec(String name) {
    super(name);
  }

  public ColumnSpec(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
