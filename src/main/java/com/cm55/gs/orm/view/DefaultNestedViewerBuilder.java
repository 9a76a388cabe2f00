/*
 * TableGroup of view elements; each must be a Table at runtime, with parents listed before their
 * children.
 */
package com.cm55.gs.orm.view;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.TableGroup;

/**
 * ビューのノードの並び。先頭が元になるノード。
 */
public class DefaultNestedViewerBuilder extends TableGroup {
  public DefaultNestedViewerBuilder(Session session, ViewElement[] nodes) {
    super(session, (Object[]) nodes);
  }
}
