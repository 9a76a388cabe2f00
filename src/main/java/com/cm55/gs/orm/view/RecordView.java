/*
 * Exposes a view through TableSource: a subclass assigns rootNode and definition, then setSql and
 * clear change the root node and reload every node.
 */
package com.cm55.gs.orm.view;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

/**
 * レコードクラスを元にしたビュー。サブクラスがrootNodeとdefinitionを組み立てる。
 */
public class RecordView<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected ViewNode rootNode;

  protected ViewDefinition definition;

  public RecordView(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** 元のノードをIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    rootNode.setSql(sql, params);
    // The SQL stays active for later loads until IDs are set.
    definition.load();
  }

  /** 空にする */
  public void clear() {
    rootNode.setIds(new Long[0]);
    // setIds also drops any SQL, so the view loads empty.
    definition.load();
  }

  public int getRowCount() {
    return definition.getRowCount();
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return definition;
  }
}
