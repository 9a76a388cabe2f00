/*
 * View over a record-class join in which a subclass assigns rootNode, which is cast to IdTable,
 * and joinTree. Reselecting rows sets the IDs or SQL on rootNode and then reloads joinTree, and
 * the row count and data set come from joinTree.
 */
package com.cm55.gs.orm.join;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.IdTable;

/**
 * レコードクラスを元にした結合のビュー。サブクラスがrootNodeとjoinTreeを組み立てる。
 */
public class JoinView<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected JoinNode rootNode;

  protected JoinTree joinTree;

  public JoinView(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** 元の表をIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    ((IdTable<?>) rootNode).setSql(sql, params);
    // Reloads after setSql so the tree is rebuilt from the new root selection.
    joinTree.load();
  }

  /** 空にする */
  public void clear() {
    ((IdTable<?>) rootNode).setIds(new Long[0]);
    // Passes an empty array rather than null to setIds before reloading.
    joinTree.load();
  }

  /** 元の表の行のID */
  public Long[] getIds() {
    // Throws ClassCastException if the subclass assigned a root that is not an IdTable.
    return ((IdTable<?>) rootNode).getIds();
  }

  public int getRowCount() {
    return joinTree.getRowCount();
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return joinTree;
  }
}
