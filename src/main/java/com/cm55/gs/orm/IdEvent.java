/*
 * Tells listeners which record IDs of a store were affected and which object sent the event.
 */
package com.cm55.gs.orm;

import java.util.Set;

/**
 * レコードストアの、IDの集合についてのイベント。
 */
public class IdEvent<T extends Record> {

  /** 送出者 */
  public final Object sender;

  /** ストア */
  public final RecordStore<T> store;

  /** 対象IDの集合 */
  public final Set<Long> ids;

  public IdEvent(Object sender, RecordStore<T> store, Set<Long> ids) {
    this.sender = sender;
    this.store = store;
    // The set is stored as given, not copied, so later changes to it show through.
    this.ids = ids;
  }

  /** 対象が1レコードだけか */
  public boolean isUnique() {
    return ids.size() == 1;
  }

  /** 唯一の対象レコードを取得する */
  public T getRecord() {
    assert isUnique();
    // The assert runs only with assertions enabled. Otherwise a multi-ID set yields whichever ID
    // iterates first, and an empty set throws NoSuchElementException.
    return store.findRecord(ids.iterator().next());
  }

  @Override
  public String toString() {
    return store.getTableName() + " " + ids + " from " + sender;
  }
}
