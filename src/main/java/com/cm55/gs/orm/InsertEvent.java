/*
 * Marks an IdEvent as an insertion; its text puts INSERTED: before the table, IDs and sender.
 */
package com.cm55.gs.orm;

import java.util.Set;

/**
 * 挿入イベント。
 */
public class InsertEvent<T extends Record> extends IdEvent<T> {
  public InsertEvent(Object sender, RecordStore<T> store, Set<Long> ids) {
    super(sender, store, ids);
  }

  @Override
  public String toString() {
    return "INSERTED: " + super.toString();
  }
}
