/*
 * IdTable for a record class that implements ParentStore so JoinStores can attach to it.
 */
package com.cm55.gs.orm.storeset.main;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.storeset.ParentStore;
import com.cm55.gs.orm.table.IdTable;

/**
 * ストアの組の元になるストア。
 */
public class MainStore<T extends Record> extends IdTable<T> implements ParentStore {
  public MainStore(Class<T> recordClass) {
    super(recordClass);
  }
}
