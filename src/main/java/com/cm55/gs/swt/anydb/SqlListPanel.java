/*
 * Reorders and deletes the SQLs of a collection while leaving the collection untouched until OK.
 * setSqls copies the collection's entries into the working list sqls, and the grid shows their
 * titles. "上へ", "下へ" and "削除" change only sqls and the grid. getOutput then empties the collection
 * and re-adds sqls in their new order.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * SQLコレクションの一括操作（並べ替えと削除）。{@link SqlEditorPanel}の一括ボタンから開かれる。
 * 操作は作業用の並びに対して行い、ＯＫでSQLコレクションに書き戻す。
 */
public class SqlListPanel extends BasePanel {

  /**
   * SQLコレクションを与えて開く。ＯＫでは並びを書き戻してTRUEを、キャンセルではnullを返す。
   */
  public static class Dialog extends InputResultDialog<SqlListPanel, AnyDatabase.SqlList, Boolean> {

    protected AnyDatabase.SqlList sqlList;

    public Dialog(Control parent) {
      super(parent, "SQL一括操作", new SqlListPanel());
    }

    @Override
    protected void setInput(AnyDatabase.SqlList input) {
      sqlList = input;
      panel.setSqls(input);
    }

    @Override
    protected Boolean getOutput() {
      // 元の並びを全部外し、作業用の並びの順に入れ直す
      while (sqlList.count() > 0) sqlList.remove(sqlList.get(0));
      for (AnyDatabase.Sql sql : panel.sqls) sqlList.add(sql);
      return Boolean.TRUE;
    }
  }

  @FieldMarker public GridControl2 listGrid;

  /** 作業用の並び */
  protected final List<AnyDatabase.Sql> sqls = new ArrayList<>();

  public SqlListPanel() {
    panelItem = new ControllerItem(this, new VerticalAttachments(
      null,
      new Bind("listGrid", GridControl2.class),
      new ItemGroup(
        new UDButton(null, "上へ", "moveUp"),
        new UDButton(null, "下へ", "moveDown"),
        new UDButton(null, "削除", "delete"))));
  }

  protected void setSqls(AnyDatabase.SqlList sqlList) {
    sqls.clear();
    // Copies references only: the list is separate, but the Sql objects are the same ones the
    // collection holds.
    for (int i = 0; i < sqlList.count(); i++) sqls.add(sqlList.get(i));
    listGrid.setColumns(new GridControl.Column("タイトル", "ＷＷＷＷＷＷＷＷＷＷＷＷＷＷＷＷＷＷＷＷ") {
      @Override
      protected String getCellText(int row) {
        return sqls.get(row).getTitle();
      }
    });
    listGrid.setRowCount(sqls.size());
  }

  @MethodAnnotation
  public void moveUp(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // Row 0 cannot move up, and a negative row means nothing is selected.
    if (row <= 0) return;
    // remove returns the entry, which is reinserted one place higher: moving row 2 in [A,B,C]
    // gives [A,C,B], and the selection follows to row 1.
    sqls.add(row - 1, sqls.remove(row));
    listGrid.redraw();
    listGrid.selectRow(row - 1);
  }

  @MethodAnnotation
  public void moveDown(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // The last row (size - 1) cannot move down; for [A,B,C] moving row 0 gives [B,A,C].
    if (row < 0 || row >= sqls.size() - 1) return;
    sqls.add(row + 1, sqls.remove(row));
    listGrid.redraw();
    listGrid.selectRow(row + 1);
  }

  @MethodAnnotation
  public void delete(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    // The selection index is not moved after a deletion, and the row count shrinks by one.
    sqls.remove(row);
    listGrid.setRowCount(sqls.size());
    listGrid.redraw();
  }
}
