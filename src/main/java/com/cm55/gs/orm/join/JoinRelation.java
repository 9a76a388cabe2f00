package com.cm55.gs.orm.join;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.table.ForeignTable;

/**
 * 親の表のレコードが外部キーで参照するレコードの表。
 */
public class JoinRelation<T extends Record> extends ForeignTable<T> implements JoinParent, ParentNode, Joinable {
  /**
   * parent holds the records that refer to recordClass by foreign key.
   */
  public JoinRelation(Class<T> recordClass, JoinParent parent) {
    super(recordClass, parent);
  }
}
