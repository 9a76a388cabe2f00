/*
 * Record table whose rows are chosen by an ID array or an ID-returning SQL. buildData resolves the
 * IDs with selectIds and stores the fetched records in the cache under this table.
 */
package com.cm55.gs.orm.list;

import com.cm55.gs.orm.Record;

/**
 * レコードを行とする表。IDの並び、またはIDを返すSQLで指定する。
 */
public class ListTable<T extends Record> extends ListFormer {

  protected final Class<T> recordClass;

  /**
   * Starts as an empty array, so buildData never sees null before setIds is first called.
   */
  protected Long[] ids = new Long[0];

  protected String sql;

  protected Object[] params;

  public ListTable(Class<T> recordClass) {
    this.recordClass = recordClass;
  }

  public void setIds(Long[] ids) {
    this.ids = ids;
    // Clearing sql makes the given IDs the selection; setSql, by contrast, leaves ids as they
    // were.
    this.sql = null;
  }

  public void setSql(String sql, Object... params) {
    this.sql = sql;
    this.params = params;
  }

  @Override
  protected void buildData(DataCache dataCache) {
    // The result of selectIds is stored back in ids, so fetchRecords and later builds use that
    // array.
    ids = selectIds(session, ids, sql, params);
    dataCache.putData(this, fetchRecords(session, recordClass, ids));
  }
}
