/*
 * Interface that adds typed record lookup to a TableSource. The adapter made by of asks the
 * wrapped source for its DataSet on every call, rather than keeping one.
 */
package com.cm55.gs.orm.b;

import com.cm55.gs.orm.table.TableSource;

/**
 * 元の表の行のレコードを取り出す。
 */
public interface RecordAccess extends TableSource {

  /** row行目のレコード */
  <T> T getRecordAt(int row);

  /** データの元の、元の表の行を取り出すRecordAccess */
  static RecordAccess of(TableSource source) {
    return new RecordAccess() {
      public com.cm55.gs.orm.table.DataSet getDataSet() {
        return source.getDataSet();
      }

      public <T> T getRecordAt(int row) {
        return source.getDataSet().getRootTable().getRecord(row);
      }
    };
  }
}
