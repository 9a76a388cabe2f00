/*
 * TableGroup of view nodes, loaded in array order, so parents must come before their children.
 */
package com.cm55.gs.orm.view;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * ビューのノードの並び。先頭が元になるノード。
 */
public class ViewDefinition extends TableGroup {
  public ViewDefinition(Session session, ViewNode[] nodes) {
    super(session, (Object[]) nodes);
  }
}
