/*
 * TableGroup over metadata elements, handed to TableGroup as an Object array.
 */
package com.cm55.gs.orm.meta;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * 要素の並び。先頭の要素の行に他の要素がそろう。
 */
public class MetaGroup extends TableGroup {
  public MetaGroup(Session session, MetaElement[] elements) {
    super(session, (Object[]) elements);
  }
}
