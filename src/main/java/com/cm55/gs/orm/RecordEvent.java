/*
 * Carries one record to listeners; the public field and the getter return the same object.
 */
package com.cm55.gs.orm;

/**
 * 1レコードについてのイベント。RecordStore.fireRecordEventが送出する。
 */
public class RecordEvent<T extends Record> {

  public final T record;

  public RecordEvent(T record) {
    this.record = record;
  }

  public T getRecord() {
    return record;
  }
}
