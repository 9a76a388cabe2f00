/*
 * ForeignTable whose parent is a ParentStore; because it is one itself, stores can be chained.
 */
package com.cm55.gs.orm.storeset;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.ForeignTable;

/**
 * 親のストアのレコードが外部キーで参照するレコードのストア。
 */
public class JoinStore<T extends Record> extends ForeignTable<T> implements ParentStore {
  public JoinStore(Class<T> recordClass, ParentStore parent) {
    super(recordClass, parent);
  }
}
