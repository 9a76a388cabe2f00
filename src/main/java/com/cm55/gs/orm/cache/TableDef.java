/*
 * Cache definition whose rows are records of recordClass, chosen by an id array or by SQL that
 * returns ids. createCache resolves the ids, stores them back, and puts the fetched records into
 * the cache.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Record;

/**
 * レコードの表の定義。IDの並び、またはIDを返すSQLで指定されたレコードを行とする。
 */
public abstract class TableDef<T extends Record> extends CacheDef implements ParentDef {

  protected final Class<T> recordClass;

  protected Long[] ids = new Long[0];

  protected String sql;

  protected Object[] params;

  protected TableDef(Class<T> recordClass) {
    this.recordClass = recordClass;
  }

  public void setIds(Long[] ids) {
    this.ids = ids;
    // setSql, by contrast, keeps the current ids, so both the ids and the SQL reach selectIds.
    this.sql = null;
  }

  public void setSql(String sql, Object... params) {
    this.sql = sql;
    this.params = params;
  }

  @Override
  protected void createCache(DataCache dataCache) {
    // The resolved ids replace the field, so ids always reflects the most recent load.
    ids = selectIds(cacheSession, ids, sql, params);
    dataCache.put(this, fetchRecords(cacheSession, recordClass, ids));
  }

  /** 元になる表 */
  public static class Root<T extends Record> extends TableDef<T> {
    public Root(Class<T> recordClass) {
      super(recordClass);
    }
  }
}
