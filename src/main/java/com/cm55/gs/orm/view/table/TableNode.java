/*
 * Another parentless ViewNode, with the same behaviour as the view root table.
 */
package com.cm55.gs.orm.view.table;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.view.ViewNode;

/**
 * ビューの元になるノード。
 */
public class TableNode<T extends Record> extends ViewNode<T> {
  public TableNode(Class<T> recordClass) {
    super(recordClass, null);
  }
}
