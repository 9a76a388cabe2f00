/*
 * IdTable that can serve as a table-set node and as a foreign-key parent; it loads as IdTable
 * does.
 */
package com.cm55.gs.orm.tableset.root;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.IdTable;
import com.cm55.gs.orm.tableset.JoinParent;
import com.cm55.gs.orm.tableset.TableNode;

/**
 * 表の組の元になる表。
 */
public class RootTable<T extends Record> extends IdTable<T> implements TableNode, JoinParent {
  public RootTable(Class<T> recordClass) {
    super(recordClass);
  }
}
