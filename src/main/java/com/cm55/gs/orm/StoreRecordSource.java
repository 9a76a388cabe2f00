/*
 * Wraps a RecordStore as a RecordCache and keeps the store's table mapping for subclasses; isReady
 * always returns true.
 */
package com.cm55.gs.orm;

/**
 * RecordStoreの全レコードをメモリ上に保持するRecordCache。
 */
public class StoreRecordSource<T extends Record> extends RecordCache<T> {

  protected final EntityMapping mapping;

  public StoreRecordSource(RecordStore<T> store) {
    super(store);
    this.mapping = store.getTableMapping();
  }

  /** 利用可能か */
  public boolean isReady() {
    return true;
  }
}
