/*
 * Thin ColumnDef subclass: one constructor takes only a name, and the other takes a source and
 * field name, all forwarded unchanged.
 */
package com.cm55.gs.orm.grid.columns;

import com.cm55.gs.orm.grid.ColumnDef;

/**
 * ソースのレコードのフィールド値を表示する列。
 */
public class TimeColumn extends ColumnDef {
  public TimeColumn(String name) {
    super(name);
  }

  public TimeColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
