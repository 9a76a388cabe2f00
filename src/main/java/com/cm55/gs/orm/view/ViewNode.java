/*
 * Table that loads either by foreign key from a parent or, when it has no parent, from IDs or SQL
 * as IdTable does.
 */
package com.cm55.gs.orm.view;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.DataCache;
import com.cm55.gs.orm.table.Table;

/**
 * ビューのノード。親があれば親のレコードが外部キーで参照するレコードを、無ければIDの並び
 * またはIDを返すSQLで指定されたレコードを行とする。
 */
public abstract class ViewNode<T extends Record> extends Table implements JoinableNode {

  protected final Class<T> recordClass;

  protected final Table parent;

  protected Long[] ids = new Long[0];

  protected String sql;

  /**
   * Null until setSql is called; selectIds treats null params as no parameters.
   */
  protected Object[] params;

  protected ViewNode(Class<T> recordClass, Object parent) {
    this.recordClass = recordClass;
    this.parent = (Table) parent;
  }

  public void setIds(Long[] ids) {
    this.ids = ids;
    this.sql = null;
  }

  public void setSql(String sql, Object... params) {
    this.sql = sql;
    this.params = params;
  }

  @Override
  protected void load(DataCache dataCache) {
    // A parent wins: any IDs or SQL set on a child node are ignored.
    if (parent != null) {
      dataCache.put(this, fetchReferenced(session, recordClass, dataCache.get(parent)));
      return;
    }
    // After an SQL load, ids holds the IDs that the query returned.
    ids = selectIds(session, ids, sql, params);
    dataCache.put(this, fetchRecords(session, recordClass, ids));
  }
}
