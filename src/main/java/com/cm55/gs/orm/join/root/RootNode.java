/*
 * Join root: an IdTable that implements all three parent interfaces, with select, which changes
 * the SQL and reloads the group the root belongs to.
 */
package com.cm55.gs.orm.join.root;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.join.JoinParent;
import com.cm55.gs.orm.join.Joinable;
import com.cm55.gs.orm.join.ParentNode;
import com.cm55.gs.orm.table.IdTable;

/**
 * 結合の元になる表。IDの並び、またはIDを返すSQLで指定されたレコードを行とする。
 */
public class RootNode<T extends Record> extends IdTable<T> implements JoinParent, ParentNode, Joinable {
  public RootNode(Class<T> recordClass) {
    super(recordClass);
  }

  /** IDを返すSQLで行を指定し直し、属する並びを読み直す */
  public void select(String sql, Object... params) {
    setSql(sql, params);
    // When the inherited group is null only the SQL is stored, and nothing is reloaded.
    if (group != null) group.load();
  }
}
