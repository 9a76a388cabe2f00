/*
 * Join over a record class whose root node is built here, while joinedQuery is left null for a
 * subclass to assign. Loading, row counts and the data set go through joinedQuery, but getRecord
 * reads rows by number from rootNode.
 */
package com.cm55.gs.orm.join;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.join.root.RootNode;

/**
 * レコードクラスを元にした結合。元の表rootNodeはここで作られ、サブクラスがjoinedQueryを組み立てる。
 */
public class JoinMapping<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final RootNode<T> rootNode;

  /**
   * Null until a subclass assigns it; until then load and getRowCount throw NullPointerException,
   * and getDataSet returns null.
   */
  protected JoinQuery joinedQuery;

  public JoinMapping(Session session, Class<T> recordClass) {
    this.session = session;
    this.rootNode = new RootNode<T>(recordClass);
  }

  /** 読み直す */
  public void load() {
    joinedQuery.load();
  }

  public int getRowCount() {
    return joinedQuery.getRowCount();
  }

  public T getRecord(int row) {
    return rootNode.getRecord(row);
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return joinedQuery;
  }
}
