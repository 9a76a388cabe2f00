/*
 * ActionContainer for tree popup menus whose setDelegate points every held action at one
 * NodeActions, casting each entry to NodeActions.NodeAction.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.swt.popup.ActionContainer;
import com.cm55.gs.swt.popup.MenuAction;

public class ActionMenu extends ActionContainer {
  
  public ActionMenu() {
    super();
  }

  public ActionMenu(Object... items) {
    super(items);      
  }
  
  public void setDelegate(NodeActions delegate) {
    for (MenuAction h: actions) {
      ((NodeActions.NodeAction)h).owner = delegate;
    }
  }
}
