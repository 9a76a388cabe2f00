/*
 * ForeignTable of recordClass under the given parent, marked as a FinderNode so that it can be
 * placed in a FinderChain.
 */
package com.cm55.gs.orm.finder;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.ForeignTable;

/**
 * 親の表のレコードが外部キーで参照するレコードの表。
 */
public class FinderLink<T extends Record> extends ForeignTable<T> implements FinderNode {
  public FinderLink(Class<T> recordClass, Object parent) {
    super(recordClass, parent);
  }
}
