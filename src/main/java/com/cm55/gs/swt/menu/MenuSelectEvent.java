/*
 * Pairs the chosen position with its object; StaffMenu sends the chosen staff member.
 */
package com.cm55.gs.swt.menu;

/**
 * メニューで項目が選ばれた時に送られるイベント。
 */
public class MenuSelectEvent {
  public final int index;
  public final Object object;

  public MenuSelectEvent(int index, Object object) {
    this.index = index;
    this.object = object;
  }
}
