/*
 * TableGroup over stores, taken as varargs and handed on as an Object array.
 */
package com.cm55.gs.orm.storeset;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * 元のストアと、そこから外部キーで結合するストアの並び。
 */
public class JoinedStores extends TableGroup {
  public JoinedStores(Session session, ParentStore... stores) {
    super(session, (Object[]) stores);
  }
}
