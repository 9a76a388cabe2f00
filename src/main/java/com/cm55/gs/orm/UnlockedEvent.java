/*
 * Records which sender released locks on which record IDs of one store. The fields are public and
 * final and set once by the constructor, and toString gets the table name from the store.
 */
package com.cm55.gs.orm;

import java.util.Set;

/**
 * ロック解除イベント。レコードの更新・削除ではないので、それを受ける{@link IdEvent}の受け手には届かない。
 */
public class UnlockedEvent<T extends Record> {

  public final Object sender;
  public final RecordStore<T> store;
  public final Set<Long> ids;

  public UnlockedEvent(Object sender, RecordStore<T> store, Set<Long> ids) {
    this.sender = sender;
    this.store = store;
    this.ids = ids;
  }

  @Override
  public String toString() {
    return "UNLOCKED: " + store.getTableName() + " " + ids + " from " + sender;
  }
}
