/*
 * Parentless ViewNode, so it loads from its IDs or SQL; it starts with no IDs.
 */
package com.cm55.gs.orm.view.table;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.view.ViewNode;

/**
 * ビューの元になるノード。
 */
public class RootTable<T extends Record> extends ViewNode<T> {
  public RootTable(Class<T> recordClass) {
    super(recordClass, null);
  }
}
