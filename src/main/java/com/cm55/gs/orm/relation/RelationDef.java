/*
 * Relation definition over a record class in which a subclass assigns rootNode and relationGraph.
 * Reselecting rows changes the root's SQL or IDs and then reloads the whole graph, and the row
 * count and data set come from that graph.
 */
package com.cm55.gs.orm.relation;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

/**
 * レコードクラスを元にした関連の定義。サブクラスがrootNodeとrelationGraphを組み立てる。
 */
public class RelationDef<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected RootNode<T> rootNode;

  protected RelationGraph relationGraph;

  public RelationDef(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  public RelationGraph getRelationGraph() {
    return relationGraph;
  }

  /** 元の表をIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    rootNode.setSql(sql, params);
    // Reloads after setSql so the related tables follow the new root rows.
    relationGraph.load();
  }

  /** 空にする */
  public void clear() {
    rootNode.setIds(new Long[0]);
    // Passes an empty array rather than null to setIds before reloading.
    relationGraph.load();
  }

  public int getRowCount() {
    return relationGraph.getRowCount();
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return relationGraph;
  }
}
