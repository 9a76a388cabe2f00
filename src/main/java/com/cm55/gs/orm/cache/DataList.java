/*
 * TableGroup of cache formers bound to one session; the members are passed unchanged as objects.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * キャッシュを作る表の並び。
 */
public class DataList extends TableGroup {
  public DataList(Session session, Object... formers) {
    super(session, formers);
  }
}
