/*
 * Table whose row i is the record that the parent table's row i references by foreign key, so it
 * can load only after its parent has loaded.
 */
package com.cm55.gs.orm.table;

import com.cm55.gs.orm.Record;

/**
 * 親の表の各行のレコードが外部キーで参照するレコードを行とする表。
 */
public class ForeignTable<T extends Record> extends Table {

  protected final Class<T> recordClass;

  protected final Table parent;

  public ForeignTable(Class<T> recordClass, Object parent) {
    this.recordClass = recordClass;
    this.parent = (Table) parent;
  }

  public Class<T> getRecordClass() {
    return recordClass;
  }

  @Override
  protected void load(DataCache dataCache) {
    dataCache.put(this, fetchReferenced(session, recordClass, dataCache.get(parent)));
  }
}
