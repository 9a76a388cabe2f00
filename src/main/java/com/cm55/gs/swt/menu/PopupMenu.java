/*
 * Holds the index callback types; the protected constructor lets only subclasses create instances.
 */
package com.cm55.gs.swt.menu;

/**
 * ポップアップメニューで選ばれた位置（0から）を受け取るコールバックの名前。
 */
public class PopupMenu {

  /** 選ばれた位置を受け取る。画面はどれか一つの名前を上書きする */
  public static abstract class IndexCallback<T> {
    public void selected(Integer index) {}
    public void onSelect(Integer index) {}
    public void onSelected(Integer index) {}
    public void accept(Integer index) {}
    public void onIndex(Integer index) {}
    public void indexSelected(Integer index) {}

    /** 選ばれた位置を渡す */
    public final void fireIndex(int index) {
      // Boxes the index once and calls all six hooks in this order; each hook is empty by default,
      // so a subclass that overrides several gets each of them called.
      Integer i = index;
      selected(i);
      onSelect(i);
      onSelected(i);
      accept(i);
      onIndex(i);
      indexSelected(i);
    }
  }

  public static abstract class Callback<T> extends IndexCallback<T> {}

  protected PopupMenu() {}
}
