/*
 * Table whose load step fills its part of the shared cache through the abstract fillCache.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.table.Table;

/**
 * 前の表のデータをもとにfillCacheで自分のデータを作る表。
 */
public abstract class CachedTable extends Table {

  @Override
  protected void load(com.cm55.gs.orm.table.DataCache dataCache) {
    fillCache(dataCache);
  }

  protected abstract void fillCache(DataCache dataCache);
}
