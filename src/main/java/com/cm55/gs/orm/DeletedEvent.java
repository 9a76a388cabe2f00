/*
 * Event carrying the ids of records deleted from a record store, printed with a "DELETED: "
 * prefix.
 */
package com.cm55.gs.orm;

import java.util.Set;

/**
 * 削除イベント。
 */
public class DeletedEvent<T extends Record> extends IdEvent<T> {

  public DeletedEvent(Object sender, RecordStore<T> store, Set<Long> ids) {
    super(sender, store, ids);
  }

  @Override
  public String toString() {
    return "DELETED: " + super.toString();
  }
}
