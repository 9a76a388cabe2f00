/*
 * Immutable pair of a position and an item, posted by PopupSelector once a list entry is picked.
 */
package com.cm55.gs.swt.popup;

/**
 * ポップアップで選ばれた時に送られるイベント。選ばれなかった時のobjectはnull。
 */
public class PopupSelectedEvent {
  /** 選ばれた項目の位置。選ばれなければ-1 */
  public final int index;
  /** 選ばれた項目 */
  public final Object object;

  public PopupSelectedEvent(int index, Object object) {
    this.index = index;
    this.object = object;
  }
}
