/*
 * An immutable selection-change payload holding the lowest selected row, or -1, and the number of
 * selected rows. toString prints both values.
 */
package com.cm55.gs.swt.widget.table;

/**
 * テーブルの選択が変わった時に送られるイベント。
 */
public class DataSelectionEvent {
  /** 選択された最初の行。選択が無ければ-1 */
  public final int first;
  /** 選択された行の数 */
  public final int count;

  public DataSelectionEvent(int first, int count) {
    this.first = first;
    this.count = count;
  }

  @Override
  public String toString() {
    return "DataSelectionEvent first=" + first + ", count=" + count;
  }
}
