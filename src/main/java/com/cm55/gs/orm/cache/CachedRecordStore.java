/*
 * Reads a root table's records and their referenced records through a CacheDefSet. setSql and
 * clear reset the root table and then reload the whole set; the row count comes from the set and
 * the records from the root table. defSet and rootTable stay null until a subclass assigns them,
 * so setSql, clear, getRowCount and getRecord throw NullPointerException before that.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

/**
 * レコードとその参照先をキャッシュ定義の並びで読み込む。サブクラスがdefSetとrootTableを組み立てる。
 */
public class CachedRecordStore<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected CacheDefSet defSet;

  protected TableDef<T> rootTable;

  public CachedRecordStore(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** 元の表をIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    rootTable.setSql(sql, params);
    defSet.load();
  }

  /** 空にする */
  public void clear() {
    rootTable.setIds(new Long[0]);
    defSet.load();
  }

  public int getRowCount() {
    return defSet.getRowCount();
  }

  public T getRecord(int row) {
    return rootTable.getRecord(row);
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return defSet;
  }
}
