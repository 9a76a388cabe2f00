/*
 * Builds a JFace context menu from an ordered mix of MenuAction items and plain contribution
 * items, then attaches it to an SWT control. Items are collected through add. Then attach creates
 * the MenuManager and binds each action to the control. From then on, every action's state is
 * refreshed whenever the menu is about to show, and each mouse press on the control is forwarded
 * to every action.
 */
package com.cm55.gs.swt.popup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * {@link MenuAction}と区切り（JFace の IContributionItem）を並べたコンテキストメニュー。
 * {@link #attach(Control)}でコントロールに付ける。
 */
public class ActionContainer {

  /** 項目。MenuAction か IContributionItem */
  protected final List<Object> items = new ArrayList<>();

  /** 項目のうちのアクション */
  protected final List<MenuAction> actions = new ArrayList<>();

  public ActionContainer() {
  }

  public ActionContainer(Object... items) {
    for (Object item : items) add(item);
  }

  /** 項目を加える。nullは無視する */
  public void add(Object item) {
    if (item == null) return;
    if (!(item instanceof MenuAction) && !(item instanceof IContributionItem))
      throw new IllegalArgumentException("not a menu item: " + item);
    items.add(item);
    // Actions go into both lists: items keeps the menu order including separators, while actions
    // is what the listeners walk.
    if (item instanceof MenuAction) actions.add((MenuAction)item);
  }

  public List<MenuAction> getActions() {
    return actions;
  }

  /** コントロールにコンテキストメニューとして付ける */
  public Menu attach(Control control) {
    MenuManager manager = new MenuManager();
    for (Object item : items) {
      if (item instanceof MenuAction) manager.add((MenuAction)item);
      else manager.add((IContributionItem)item);
    }
    // Calling attach for a second control rebinds each action, so its control field holds the last
    // control attached.
    for (MenuAction action : actions) action.attachTo(control);
    manager.setRemoveAllWhenShown(false);
    manager.addMenuListener(m -> {
      for (MenuAction action : actions) action.updateState();
    });
    control.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        for (MenuAction action : actions) action.onMouseDown(e);
      }
    });
    Menu menu = manager.createContextMenu(control);
    control.setMenu(menu);
    return menu;
  }
}
