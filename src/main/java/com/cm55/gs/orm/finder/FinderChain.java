/*
 * TableGroup of finder nodes bound to one session, passed as plain objects.
 */
package com.cm55.gs.orm.finder;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * 元の表と、そこから外部キーでたどる表の並び。
 */
public class FinderChain extends TableGroup {
  public FinderChain(Session session, FinderNode[] nodes) {
    super(session, (Object[]) nodes);
  }
}
