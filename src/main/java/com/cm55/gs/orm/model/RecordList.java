/*
 * Abstract record table on TableFormer that is marked as a RecordSource so other tables can name
 * it as their origin. Main is the concrete form used as the base table.
 */
package com.cm55.gs.orm.model;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.cache.TableFormer;

/**
 * レコードを行とする表。IDの並び、またはIDを返すSQLで指定する。
 */
public abstract class RecordList<T extends Record> extends TableFormer<T> implements RecordSource {

  protected RecordList(Class<T> recordClass) {
    super(recordClass);
  }

  /** 元になる表 */
  public static class Main<T extends Record> extends RecordList<T> {
    public Main(Class<T> recordClass) {
      super(recordClass);
    }
  }
}
