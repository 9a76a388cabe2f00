/*
 * ForeignTable whose parent is a RelationParent; because it implements RelationParent itself,
 * relations can be chained.
 */
package com.cm55.gs.orm.relation;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.ForeignTable;

/**
 * 親の表のレコードが外部キーで参照するレコードの表。
 */
public class ForeignRelation<T extends Record> extends ForeignTable<T> implements RelationParent {
  public ForeignRelation(Class<T> recordClass, RelationParent parent) {
    super(recordClass, parent);
  }
}
