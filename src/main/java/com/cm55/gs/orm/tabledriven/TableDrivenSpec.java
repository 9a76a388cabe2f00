/*
 * TableData that accepts only TableDrivenColumn columns; TableData sets up the data set and the
 * column owners.
 */
package com.cm55.gs.orm.tabledriven;

import com.cm55.gs.orm.table.TableData;

/**
 * 表示する表の指定。データの元と列の並びからなる。
 */
public class TableDrivenSpec extends TableData {
  public TableDrivenSpec(Object source, TableDrivenColumn[] columns) {
    super(source, columns);
  }
}
