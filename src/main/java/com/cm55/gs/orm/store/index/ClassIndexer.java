/*
 * IdTable that, by default, takes every row of the record class's table in f_id order.
 */
package com.cm55.gs.orm.store.index;

import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.store.RecordIndexer;
import com.cm55.gs.orm.table.DataCache;
import com.cm55.gs.orm.table.IdTable;

/**
 * レコードクラスの全レコードをID順に行とする表。
 */
public class ClassIndexer<T extends Record> extends IdTable<T> implements RecordIndexer {

  public ClassIndexer(Class<T> recordClass) {
    super(recordClass);
  }

  @Override
  protected void load(DataCache dataCache) {
    // The default SQL is used only when none has been set, so an earlier setSql is kept. The table
    // name comes from EntityMapping.
    if (sql == null) setSql("select f_id from " + EntityMapping.getMapping(recordClass).getTableName() + " order by f_id");
    super.load(dataCache);
  }
}
