/*
 * Foreign-key table whose parent is typed as JoinParent but must also be a Table, because
 * ForeignTable casts it.
 */
package com.cm55.gs.orm.tableset;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.ForeignTable;

/**
 * 親の表のレコードが外部キーで参照するレコードの表。
 */
public class JoinedTable<T extends Record> extends ForeignTable<T> implements TableNode, JoinParent {
  public JoinedTable(Class<T> recordClass, JoinParent parent) {
    super(recordClass, parent);
  }
}
