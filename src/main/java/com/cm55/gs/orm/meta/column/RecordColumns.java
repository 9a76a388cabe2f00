/*
 * IdTable over a record class's records that adds nothing beyond its constructor.
 */
package com.cm55.gs.orm.meta.column;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.IdTable;

/**
 * レコードクラスのレコードを行とする元の要素。
 */
public class RecordColumns<T extends Record> extends IdTable<T> {
  public RecordColumns(Class<T> recordClass) {
    super(recordClass);
  }
}
