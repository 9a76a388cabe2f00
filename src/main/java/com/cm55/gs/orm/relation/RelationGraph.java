/*
 * TableGroup over relation nodes, handed to TableGroup as an Object array.
 */
package com.cm55.gs.orm.relation;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * 元の表とそこから参照をたどる表の並び。
 */
public class RelationGraph extends TableGroup {
  public RelationGraph(Session session, RelationNode[] nodes) {
    super(session, (Object[]) nodes);
  }
}
