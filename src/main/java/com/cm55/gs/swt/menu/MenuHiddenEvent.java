package com.cm55.gs.swt.menu;

/**
 * メニューが閉じた時に送られるイベント。項目が選ばれた時は{@link MenuSelectEvent}の後に届く。
 */
public class MenuHiddenEvent {
}
