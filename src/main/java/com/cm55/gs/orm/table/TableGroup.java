/*
 * A DataSet under another name; the constructor only forwards the tables.
 */
package com.cm55.gs.orm.table;

import com.cm55.gs.orm.Session;

/**
 * 表の並び。DataSetと同じ。
 */
public class TableGroup extends DataSet {
  public TableGroup(Session session, Object... tables) {
    super(session, tables);
  }
}
