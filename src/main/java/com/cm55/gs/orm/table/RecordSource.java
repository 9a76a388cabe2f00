/*
 * Data set whose root table must be an IdTable; setting SQL or IDs reloads every table at once.
 */
package com.cm55.gs.orm.table;

import com.cm55.gs.orm.Session;

/**
 * レコードの表の並び。先頭の表(IdTable)にSQLでレコードを指定して読み直す。
 */
public class RecordSource extends DataSet {

  public RecordSource(Session session, TableRef[] tables) {
    // The cast passes the array itself as the varargs array.
    super(session, (Object[]) tables);
  }

  /** 元の表をIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    ((IdTable<?>) getRootTable()).setSql(sql, params);
    load();
  }

  /** 元の表をIDの並びで指定して読み直す */
  public void setIds(Long[] ids) {
    ((IdTable<?>) getRootTable()).setIds(ids);
    load();
  }
}
