/*
 * Pairs a record cache with the CacheSet that contains it. setSql retargets the record cache and
 * reloads the set, which is also this source's DataSet.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

/**
 * レコードのキャッシュとそれに付随するキャッシュの組。サブクラスがrecordCacheとcacheSetを組み立てる。
 */
public class StoreFactory<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected CacheElement recordCache;

  protected CacheSet cacheSet;

  public StoreFactory(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** IDを返すSQLでレコードを指定して読み直す */
  public void setSql(String sql, Object... params) {
    ((TableFormer<?>) recordCache).setSql(sql, params);
    // The cast above needs recordCache to be a TableFormer, and both fields must already be
    // assigned by a subclass.
    cacheSet.load();
  }

  public CacheSet getCacheSet() {
    return cacheSet;
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return cacheSet;
  }
}
