/*
 * Base for modal pick-one dialogs whose choices sit in a SelectMenu. Labels come from each item's
 * string form, and the chosen list index is mapped back through the same item array.
 */
package com.cm55.gs.swt.select;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ListSelectDialog;

/**
 * 選択肢（{@link SelectMenu}）を並べて一つ選ばせるモーダルダイアログ。サブクラスは{@link #open(Session)}で
 * 選択肢を作り、{@link #runSelection(Session)}で選ばせる。選ばれたものは{@link #selected}、キャンセルならnull。
 */
public abstract class SelectorDialog<T> {

  protected final Control parent;
  protected final String menuText, groupName, message;

  /** 選択肢 */
  protected SelectMenu<T> selectMenu;

  /** 選ばれたもの。キャンセルならnull */
  protected T selected;

  public SelectorDialog(Control parent, String menuText, String groupName, String message) {
    this.parent = parent;
    this.menuText = menuText;
    this.groupName = groupName;
    this.message = message;
  }

  public Shell getShell() {
    return parent.getShell();
  }

  /** 選択肢を並べて選ばせる */
  protected void runSelection(Session session) {
    // Cleared first, so a cancel or a call with no menu set leaves null rather than an earlier
    // choice.
    selected = null;
    if (selectMenu == null) return;
    // getLabels builds the labels in item order, so the returned index addresses the same item in
    // getItem.
    int index = new ListSelectDialog(parent, menuText, groupName, message, selectMenu.getLabels()).open();
    if (index >= 0) selected = selectMenu.getItem(index);
  }

  /** 開いて選ばれたものを返す。キャンセルならnull */
  public abstract T open(Session session);

  /** 選択肢の並び。表示名は各項目のtoString */
  public static class SelectMenu<T> {

    protected final Shell shell;
    protected final T[] items;

    public SelectMenu(Shell shell, T[] items) {
      this.shell = shell;
      this.items = items;
    }

    public String[] getLabels() {
      String[] labels = new String[items.length];
      // String.valueOf makes a null item show as "null" instead of throwing.
      for (int i = 0; i < items.length; i++) labels[i] = String.valueOf(items[i]);
      return labels;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getItemCount() - 1.
     */
    public T getItem(int index) {
      return items[index];
    }

    public int getItemCount() {
      return items.length;
    }
  }
}
