/*
 * ViewNode whose parent is any JoinableNode; ViewNode casts that parent to Table.
 */
package com.cm55.gs.orm.view;

import com.cm55.gs.orm.Record;

/**
 * 親ノードのレコードが外部キーで参照するレコードのノード。
 */
public class RelationNode<T extends Record> extends ViewNode<T> {
  public RelationNode(Class<T> recordClass, JoinableNode parent) {
    super(recordClass, parent);
  }
}
