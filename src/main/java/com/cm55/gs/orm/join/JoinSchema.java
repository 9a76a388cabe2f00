/*
 * Join definition over a record class. A subclass fills either rootNode or root with the ID table,
 * and either joinTree or graph with the group. Each reselection method changes the root's IDs or
 * SQL and then reloads the whole group so the joined tables follow. The row count and data set
 * come from the same group.
 */
package com.cm55.gs.orm.join;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.IdTable;
import com.cm55.gs.orm.table.TableGroup;

/**
 * レコードクラスを元にした結合の定義。サブクラスが元の表(rootNodeまたはroot)と並び(joinTreeまたはgraph)を組み立てる。
 */
public class JoinSchema<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  /** 元の表の行のレコード */
  public final com.cm55.gs.orm.b.RecordAccess records = com.cm55.gs.orm.b.RecordAccess.of(this);

  protected JoinNode rootNode;

  protected JoinNode root;

  protected JoinTree joinTree;

  protected JoinGraph graph;

  public JoinSchema(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  private com.cm55.gs.orm.table.DataSet group() {
    // joinTree is preferred when both are set; if neither is set the result is null, and setSql,
    // clear, setIds and getRowCount then throw NullPointerException.
    return joinTree != null ? joinTree : graph;
  }

  /** 元の表をIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    ((IdTable<?>) (rootNode != null ? rootNode : root)).setSql(sql, params);
    // Reloads after the root has changed so that the dependent tables are rebuilt from the new
    // selection.
    group().load();
  }

  /** 空にする */
  public void clear() {
    ((IdTable<?>) (rootNode != null ? rootNode : root)).setIds(new Long[0]);
    // Passes an empty array rather than null to setIds before reloading.
    group().load();
  }

  /** 元の表をIDの並びで指定して読み直す */
  public void setIds(Long[] ids) {
    ((IdTable<?>) (rootNode != null ? rootNode : root)).setIds(ids);
    group().load();
  }

  public int getRowCount() {
    return group().getRowCount();
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return group();
  }
}
