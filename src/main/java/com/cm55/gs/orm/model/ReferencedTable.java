/*
 * Table of records that are referenced from an origin table's records. form reads the origin's
 * cached array, fetches the referenced records and stores them under this table.
 */
package com.cm55.gs.orm.model;

import com.cm55.gs.orm.Record;

/**
 * 元の表のレコードが外部キーで参照するレコードの表。
 */
public class ReferencedTable<T extends Record> extends DataFormer implements RecordSource {

  protected final Class<T> recordClass;

  protected final RecordSource origin;

  public ReferencedTable(Class<T> recordClass, RecordSource origin) {
    this.recordClass = recordClass;
    this.origin = origin;
  }

  @Override
  protected void form(DataCache dataCache) {
    // Relies on the origin's array already being in the cache when form runs.
    dataCache.put(this, fetchReferenced(session, recordClass, dataCache.get(origin)));
  }
}
