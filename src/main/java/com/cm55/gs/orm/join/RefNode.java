/*
 * ForeignTable whose parent is typed as Joinable; because it is Joinable itself, it can be the
 * parent of another RefNode.
 */
package com.cm55.gs.orm.join;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.ForeignTable;

/**
 * 親の表のレコードが外部キーで参照するレコードの表。
 */
public class RefNode<T extends Record> extends ForeignTable<T> implements JoinParent, ParentNode, Joinable {
  public RefNode(Class<T> recordClass, Joinable parent) {
    super(recordClass, parent);
  }
}
