/*
 * DataTable posts this event for each virtual row it needs filled. index is the row position, and
 * item, also exposed as cell since both fields refer to the same object, is the TableItem whose
 * text the receiver sets.
 */
package com.cm55.gs.swt.widget.table;

import org.eclipse.swt.widgets.TableItem;

/**
 * 仮想テーブルが行の表示内容を求める時に送られるイベント。受け手は item に文字列を設定する。
 */
public class FillItemEvent {
  /** 行位置 */
  public final int index;
  /** 内容を設定する行 */
  public final TableItem item;
  /** {@link #item}と同じもの */
  public final TableItem cell;

  public FillItemEvent(int index, TableItem item) {
    this.index = index;
    this.item = item;
    this.cell = item;
  }

  @Override
  public String toString() {
    return "FillItemEvent " + index;
  }
}
