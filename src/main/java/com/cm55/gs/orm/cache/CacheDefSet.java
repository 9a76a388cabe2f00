/*
 * Groups CacheDef entries into a TableGroup bound to one session, passing the array as plain
 * objects.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * キャッシュ定義の並び。
 */
public class CacheDefSet extends TableGroup {
  public CacheDefSet(Session session, CacheDef[] defs) {
    super(session, (Object[]) defs);
  }
}
