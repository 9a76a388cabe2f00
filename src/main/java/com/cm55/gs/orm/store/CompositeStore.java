/*
 * TableGroup over record indexers, handed to TableGroup as an Object array.
 */
package com.cm55.gs.orm.store;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * 表の並び。
 */
public class CompositeStore extends TableGroup {
  public CompositeStore(Session session, RecordIndexer[] indexers) {
    super(session, (Object[]) indexers);
  }
}
