/*
 * Concrete TableFormer whose rows are records of the given class.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Record;

/**
 * レコードの表。
 */
public class RecordSet<T extends Record> extends TableFormer<T> {
  public RecordSet(Class<T> recordClass) {
    super(recordClass);
  }
}
