/*
 * Abstract grid column that adds getRecord, which returns the source table's record at a row
 * through the inherited recordAt.
 */
package com.cm55.gs.orm.b;

import com.cm55.gs.orm.table.TableColumn;

/**
 * グリッドの列。
 */
public abstract class Column extends TableColumn {

  public Column(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  /** ソースの表のrow行目のレコード */
  public Object getRecord(int row) {
    return recordAt(row);
  }
}
