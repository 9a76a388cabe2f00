/*
 * Exposes a view's data set through TableSource. A subclass must assign rootTable, which must be a
 * ViewNode, and viewBuilder before the query methods are used. Each method changes the root node's
 * IDs or SQL and then reloads the whole view.
 */
package com.cm55.gs.orm.view;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

/**
 * レコードクラスを元にしたビューによる問い合わせ。サブクラスがrootTableとviewBuilderを組み立てる。
 */
public class RecordQuery<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  /** 元の表の行のレコード */
  public final com.cm55.gs.orm.b.RecordAccess records = com.cm55.gs.orm.b.RecordAccess.of(this);

  protected ViewElement rootTable;

  protected DefaultNestedViewerBuilder viewBuilder;

  public RecordQuery(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** 元のノードをIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    ((ViewNode<?>) rootTable).setSql(sql, params);
    viewBuilder.load();
  }

  /** 空にする */
  public void clear() {
    ((ViewNode<?>) rootTable).setIds(new Long[0]);
    viewBuilder.load();
  }

  /** 元のノードをIDの並びで指定して読み直す */
  public void queryIds(Long[] ids) {
    ((ViewNode<?>) rootTable).setIds(ids);
    viewBuilder.load();
  }

  public int getRowCount() {
    return viewBuilder.getRowCount();
  }

  public T getRecord(int row) {
    // Reads the root node's cache from the last load.
    return ((ViewNode<?>) rootTable).getRecord(row);
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return viewBuilder;
  }
}
