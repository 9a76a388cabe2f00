/*
 * Empty subclass of the menu package's PopupMenu, constructible only by subclasses or the package.
 */
package com.cm55.gs.swt.popup;

/**
 * {@link com.cm55.gs.swt.menu.PopupMenu}の別名。
 */
public class PopupMenu extends com.cm55.gs.swt.menu.PopupMenu {
  protected PopupMenu() {}
}
