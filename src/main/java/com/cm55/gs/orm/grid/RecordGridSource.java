/*
 * Another name for TableData over a source and its columns; the constructor does nothing but
 * forward both arguments.
 */
package com.cm55.gs.orm.grid;

import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.TableData;

/**
 * グリッドに表示する表。データの元と列の並びからなる。
 */
public class RecordGridSource extends TableData {
  public RecordGridSource(Object source, TableColumn[] columns) {
    super(source, columns);
  }
}
