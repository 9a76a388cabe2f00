/*
 * A DataSelectionEvent subtype with no state of its own, and the type DataTable's fireSelection
 * posts.
 */
package com.cm55.gs.swt.widget.table;

/**
 * {@link DataSelectionEvent}と同時に受け取れる選択変更イベント。テーブルはこれを送り、どちらの型で
 * 受けても届く。
 */
public class TableSelectionEvent extends DataSelectionEvent {
  public TableSelectionEvent(int first, int count) {
    super(first, count);
  }
}
