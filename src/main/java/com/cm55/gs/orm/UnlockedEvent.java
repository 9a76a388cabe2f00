package com.cm55.gs.orm;

import java.util.Set;

/**
 * ロック解除イベント。
 */
public class UnlockedEvent<T extends Record> extends IdEvent<T> {
  public UnlockedEvent(Object sender, RecordStore<T> store, Set<Long> ids) {
    super(sender, store, ids);
  }

  @Override
  public String toString() {
    return "UNLOCKED: " + super.toString();
  }
}
