/*
 * ViewNode with a parent, so it loads the records that the parent's rows reference.
 */
package com.cm55.gs.orm.view;

import com.cm55.gs.orm.Record;

/**
 * 親ノードのレコードが外部キーで参照するレコードのノード。
 */
public class JoinedTable<T extends Record> extends ViewNode<T> {
  public JoinedTable(Class<T> recordClass, ViewNode parent) {
    super(recordClass, parent);
  }
}
