/*
 * Subclass of PopupMenu with a protected constructor and nothing added.
 */
package com.cm55.gs.swt.menu;

/**
 * {@link PopupMenu}の別名。
 */
public class Menus extends PopupMenu {
  protected Menus() {}
}
