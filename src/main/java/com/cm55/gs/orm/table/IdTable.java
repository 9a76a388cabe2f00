/*
 * Root table whose rows are the records for a list of IDs, or for the IDs that an SQL query
 * returns.
 */
package com.cm55.gs.orm.table;

import com.cm55.gs.orm.Record;

/**
 * 元になる表。IDの並び、またはIDを返すSQLで指定されたレコードを行とする。
 */
public class IdTable<T extends Record> extends Table {

  protected final Class<T> recordClass;

  protected Long[] ids = new Long[0];

  protected String sql;

  protected Object[] params = new Object[0];

  public IdTable(Class<T> recordClass) {
    this.recordClass = recordClass;
  }

  public Class<T> getRecordClass() {
    return recordClass;
  }

  /** 行とするレコードのID */
  public void setIds(Long[] ids) {
    this.ids = ids;
    // Clearing the SQL makes these IDs take effect; setSql leaves ids alone, but the next load
    // replaces them with the query result.
    this.sql = null;
  }

  /** 行とするレコードのIDを返すSQL(1列目がID) */
  public void setSql(String sql, Object... params) {
    this.sql = sql;
    this.params = params;
  }

  public Long[] getIds() {
    return ids;
  }

  @Override
  protected void load(DataCache dataCache) {
    // ids is overwritten with the query result, so getIds afterwards reports the IDs that were
    // actually loaded.
    ids = selectIds(session, ids, sql, params);
    dataCache.put(this, fetchRecords(session, recordClass, ids));
  }

  /** IDの配列による元表。IDを指定し直すと属する並びを読み直す */
  public static class ByArray<T extends Record> extends IdTable<T> {
    public ByArray(Class<T> recordClass, Long[] ids) {
      super(recordClass);
      this.ids = ids;
    }

    @Override
    public void setIds(Long[] ids) {
      super.setIds(ids);
      // Reloads the whole set at once, but only when this table already belongs to one.
      if (group != null) group.load();
    }
  }
}
