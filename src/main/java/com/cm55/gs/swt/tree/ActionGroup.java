/*
 * Plain ActionContainer subclass; both constructors pass straight to the superclass unchanged.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.swt.popup.ActionContainer;

public class ActionGroup extends ActionContainer {

  public ActionGroup () {
    super();
  }

  public ActionGroup (Object... items) {
    super(items);
  }

}
