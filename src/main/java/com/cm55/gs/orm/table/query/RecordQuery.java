/*
 * ID-list root table whose setRecordIds drops any SQL and then reloads its whole data set, if it
 * belongs to one.
 */
package com.cm55.gs.orm.table.query;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.IdTable;

/**
 * IDの並びで指定されたレコードの表。setRecordIdsで指定し直すと、属する並びを読み直す。
 */
public class RecordQuery<T extends Record> extends IdTable<T> {

  public RecordQuery(Class<T> recordClass, Long[] ids) {
    super(recordClass);
    this.ids = ids;
  }

  public void setRecordIds(Long[] ids) {
    setIds(ids);
    if (group != null) group.load();
  }
}
