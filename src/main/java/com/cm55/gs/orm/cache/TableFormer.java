/*
 * Table whose rows are records of recordClass, chosen by an id array or by SQL that returns ids,
 * resolved in createCache through the inherited session.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Record;

/**
 * レコードの表。IDの並び、またはIDを返すSQLで指定されたレコードを行とする。
 */
public abstract class TableFormer<T extends Record> extends CacheFormer {

  protected final Class<T> recordClass;

  protected Long[] ids = new Long[0];

  protected String sql;

  protected Object[] params;

  protected TableFormer(Class<T> recordClass) {
    this.recordClass = recordClass;
  }

  public void setIds(Long[] ids) {
    this.ids = ids;
    this.sql = null;
  }

  public void setSql(String sql, Object... params) {
    this.sql = sql;
    this.params = params;
  }

  /**
   * Returns the field itself, so callers see the ids stored by the most recent createCache.
   */
  public Long[] getIds() {
    return ids;
  }

  @Override
  protected void createCache(DataCache dataCache) {
    ids = selectIds(session, ids, sql, params);
    dataCache.put(this, fetchRecords(session, recordClass, ids));
  }
}
