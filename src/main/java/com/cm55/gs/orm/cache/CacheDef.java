/*
 * Cache definition that keeps the session given to attach and, when the table loads, hands the
 * shared cache to createCache.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.Table;

/**
 * キャッシュの定義。CacheDefSetに並べられ、前の定義のデータをもとにcreateCacheで自分のデータを作る。
 */
public abstract class CacheDef extends Table {

  /** 読み込みに使うセッション */
  protected Session cacheSession;

  @Override
  protected void attach(Session session) {
    super.attach(session);
    // Kept so that subclasses' createCache can read through this session.
    cacheSession = session;
  }

  @Override
  protected void load(com.cm55.gs.orm.table.DataCache dataCache) {
    createCache(dataCache);
  }

  protected abstract void createCache(DataCache dataCache);
}
