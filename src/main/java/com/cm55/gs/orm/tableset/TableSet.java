/*
 * Exposes a JoinedTables set through TableSource. A subclass must assign rootTable, which must be
 * an IdTable, and tables before setSql, clear, getRowCount or getDataSet is used.
 */
package com.cm55.gs.orm.tableset;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.IdTable;

/**
 * レコードクラスを元にした表の組。サブクラスがrootTableとtablesを組み立てる。
 */
public class TableSet<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected TableNode rootTable;

  protected JoinedTables tables;

  public TableSet(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** 元の表をIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    ((IdTable<?>) rootTable).setSql(sql, params);
    // The root query runs again on every later load until IDs are set instead.
    tables.load();
  }

  /** 空にする */
  public void clear() {
    ((IdTable<?>) rootTable).setIds(new Long[0]);
    // Empty IDs make the root load no records without querying the store, so every table ends with
    // zero rows.
    tables.load();
  }

  public int getRowCount() {
    return tables.getRowCount();
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return tables;
  }
}
