/*
 * Same-package subclass that only forwards the shell and labels to the menu package's ContextMenu.
 */
package com.cm55.gs.swt.popup;

import org.eclipse.swt.widgets.Shell;

/**
 * {@link com.cm55.gs.swt.menu.ContextMenu}の別名。
 */
public class ContextMenu extends com.cm55.gs.swt.menu.ContextMenu {
  public ContextMenu(Shell shell, String[] labels) {
    super(shell, labels);
  }
}
