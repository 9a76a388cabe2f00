/*
 * Another PopupMenu subclass that adds nothing beyond a protected constructor.
 */
package com.cm55.gs.swt.menu;

/**
 * {@link PopupMenu}の別名。
 */
public class SelectionMenu extends PopupMenu {
  protected SelectionMenu() {}
}
