/*
 * DataList whose members are CacheElement entries, bound to one session.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Session;

/**
 * キャッシュ要素の並び。
 */
public class CacheSet extends DataList {
  public CacheSet(Session session, CacheElement[] elements) {
    super(session, (Object[]) elements);
  }
}
