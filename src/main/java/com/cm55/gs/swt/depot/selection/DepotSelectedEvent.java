/*
 * An immutable event holding the object chosen in a selection panel and its position among the
 * objects, negative for the none entry or no choice; the four object fields hold one reference.
 */
package com.cm55.gs.swt.depot.selection;

/**
 * 選択パネル（{@link com.cm55.gs.swt.depot.DepotListBase}）で選択が変わった時に送られるイベント。
 * 選ばれたもの（「指定無し」ならnull）は value, selected, selection, depot のどの名前でも読める。
 */
public class DepotSelectedEvent {
  public final int index;
  public final Object value;
  public final Object selected;
  public final Object selection;
  public final Object depot;

  public DepotSelectedEvent(int index, Object value) {
    this.index = index;
    this.value = value;
    this.selected = value;
    this.selection = value;
    this.depot = value;
  }

  @Override
  public String toString() {
    return "DepotSelectedEvent " + index + " " + value;
  }
}
