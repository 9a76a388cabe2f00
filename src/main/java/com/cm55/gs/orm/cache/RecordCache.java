/*
 * Abstract table of cached records of one class; Basic is a concrete version that adds nothing
 * beyond its constructor.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Record;

/**
 * キャッシュされるレコードの表。
 */
public abstract class RecordCache<T extends Record> extends TableFormer<T> {

  protected RecordCache(Class<T> recordClass) {
    super(recordClass);
  }

  public static class Basic<T extends Record> extends RecordCache<T> {
    public Basic(Class<T> recordClass) {
      super(recordClass);
    }
  }
}
