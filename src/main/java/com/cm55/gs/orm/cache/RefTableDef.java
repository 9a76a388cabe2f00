/*
 * Cache definition that reads the records of recordClass referenced by the rows its parent
 * definition has cached.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Record;

/**
 * 親の定義のレコードが外部キーで参照するレコードの表。
 */
public class RefTableDef<T extends Record> extends CacheDef implements ParentDef {

  protected final Class<T> recordClass;

  protected final ParentDef parent;

  public RefTableDef(Class<T> recordClass, ParentDef parent) {
    this.recordClass = recordClass;
    this.parent = parent;
  }

  @Override
  protected void createCache(DataCache dataCache) {
    // The parent's rows are read from the cache, so the parent must have loaded earlier in the
    // same set.
    dataCache.put(this, fetchReferenced(cacheSession, recordClass, dataCache.get(parent)));
  }
}
