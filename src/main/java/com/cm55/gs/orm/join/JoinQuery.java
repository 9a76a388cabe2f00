package com.cm55.gs.orm.join;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * 元の表と、そこから外部キーで結合する表の並び。
 */
public class JoinQuery extends TableGroup {
  public JoinQuery(Session session, JoinNode[] nodes) {
    // The cast hands the nodes array over as the table list itself.
    super(session, (Object[]) nodes);
  }
}
