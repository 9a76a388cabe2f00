/*
 * TableGroup of table nodes; the nodes must be Tables, ordered parent before child for loading.
 */
package com.cm55.gs.orm.tableset;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * 元の表と、そこから外部キーで結合する表の並び。
 */
public class JoinedTables extends TableGroup {
  public JoinedTables(Session session, TableNode[] nodes) {
    super(session, (Object[]) nodes);
  }
}
