/*
 * Lists the records of one type in a one-column grid, using the name a subclass extracts, and lets
 * the user add, rename or delete them with three buttons. The records list supplies the grid's
 * cell text. Every change therefore reloads it through reset, which also clears the selection and
 * disables edit and delete until gridSelection sees a chosen row again. initControls configures
 * listGrid and performs the first load, so it can run only after the bound controls exist.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.ui.AlignedItem.TopAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 名称一つの記録の一覧と編集（新規・編集・削除）。操作のたびに記録を読み直し、選択を解除する。
 */
public abstract class NameListPanel<T extends Record> extends BasePanel {

  @FieldMarker
  public GridControl2 listGrid;

  @FieldMarker
  public Button newButton, editButton, deleteButton;

  private final Class<T> recordClass;
  private final String column, newPrompt, editTitle, editPrompt;
  /**
   * Row index in the grid is the index into this list. reset replaces the list and then calls
   * setRowCount, so the cell callback never reads beyond its size.
   */
  private ArrayList<T> records;

  /**
   * @param column 列の見出し
   * @param newPrompt 新規作成の問い
   * @param editTitle 変更の題
   * @param editPrompt 変更の問い
   */
  protected NameListPanel(Class<T> recordClass, String column, String newPrompt, String editTitle, String editPrompt) {
    this.recordClass = recordClass;
    this.column = column;
    this.newPrompt = newPrompt;
    this.editTitle = editTitle;
    this.editPrompt = editPrompt;
    // The grid sits on the left and the buttons are stacked at the top beside it. In each UDButton
    // the first string names a field above and the third names a handler method below.
    Item2 item = new HorizontalAttachments(null,
      new Bind("listGrid", GridControl2.class),
      new TopAligned(
        new ItemList(
          new UDButton("newButton", "新規", "newName"),
          new UDButton("editButton", "編集", "editName"),
          new UDButton("deleteButton", "削除", "deleteName")
        )
      ));
    panelItem = new ControllerItem(this, item);
  }

  protected abstract String getName(T rec);

  protected abstract void setName(T rec, String name);

  /** 一覧する記録。既定は全て */
  protected T[] loadRecords(RecordStore<T> store) {
    // Subclasses override this to narrow the list. The returned array order becomes the grid's row
    // order.
    return store.getAllRecords(null);
  }

  @Override
  protected void initControls() {
    listGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column(column, null) {
        @Override
        protected String getCellText(int row) {
          // Reads records at draw time, so the cells always reflect the most recent reset.
          return getName(records.get(row));
        }
      }
    });
    listGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    // The first load goes through reset, so the buttons start disabled.
    reset();
  }

  /** 全記録を読み直し、選択を解除する */
  private void reset() {
    RecordStore<T> store = session.getStore(recordClass);
    // The array is copied into a new list that replaces the old one wholesale.
    records = new ArrayList<>(Arrays.asList(loadRecords(store)));
    listGrid.setRowCount(records.size());
    // After a reload, an old row index could point at a different record, so the selection is
    // cleared.
    listGrid.setSelection(-1, -1);
    listGrid.redraw();
    // These are disabled here directly, so they match the cleared selection without waiting for a
    // selection event.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  /** 選択されている記録。選択が無ければnull */
  public T getSelected() {
    int row = listGrid.getSelectedRow();
    // A negative row means nothing is selected.
    return row < 0 ? null : records.get(row);
  }

  @MethodAnnotation
  public void gridSelection() {
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @MethodAnnotation
  public void newName(SelectionEvent e) {
    String s = InputDialog.promptTextWithDefaultIme(getShell(), "新規作成", newPrompt, null);
    // Null means the dialog was cancelled, and nothing is created.
    if (s == null) return;
    RecordStore<T> store = session.getStore(recordClass);
    T rec = store.newRecord();
    setName(rec, s);
    rec.write(null);
    // Reloading puts the new record in whatever order loadRecords returns, rather than appending
    // it.
    reset();
  }

  @MethodAnnotation
  public void editName(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    T rec = records.get(row);
    // The current name is offered as the default text.
    String s = InputDialog.promptTextWithDefaultIme(getShell(), editTitle, editPrompt, getName(rec));
    if (s == null) return;
    setName(rec, s);
    rec.write(null);
    reset();
  }

  @MethodAnnotation
  public void deleteName(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    T rec = records.get(row);
    // Declining the confirmation leaves everything unchanged.
    if (!SwtUtils.askRetry(getShell(), "「" + getName(rec) + "」を削除しますか？\n※既に使用されている場合は削除できません")) return;
    // If deleteRecord throws DbException, a notice is shown and the method returns before reset,
    // so the list and selection stay as they were.
    try {
      rec.deleteRecord(null);
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "削除できません");
      return;
    }
    reset();
  }
}
