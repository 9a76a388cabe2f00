/*
 * TableGroup whose members are ListFormers, handed over as an Object array.
 */
package com.cm55.gs.orm.list;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * リストを作る表の並び。
 */
public class DataList extends TableGroup {
  public DataList(Session session, ListFormer[] formers) {
    super(session, (Object[]) formers);
  }
}
