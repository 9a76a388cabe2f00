/*
 * Loads every record of one type once in initPanel, sorts it with the given comparator and keeps
 * it in reasons, whose indices back the grid rows. The new, edit and delete handlers change only
 * the affected record and patch the list and grid in place instead of reloading. New entries are
 * therefore appended at the end whatever the sort order. Subclasses supply the text accessors and
 * may hook beforeInsert and afterDelete.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 理由文字列の記録の登録・変更・削除。読み込んだ一覧を保ち、操作した行だけを書く。
 */
public abstract class ReasonListPanel<T extends Record> extends BasePanel {

  @FieldMarker public GridControl2 listGrid;
  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;

  /**
   * Must stay the same length as the grid's row count; each handler calls setRowCount after
   * changing it.
   */
  protected List<T> reasons = new ArrayList<>();

  private final Class<T> recordClass;
  private final String what, column;
  private final Comparator<T> order;

  /**
   * @param what 理由の呼び名（「ロス理由」等）。見出しと問いに使う
   * @param column 列の見出し
   * @param order 表示順
   * @param moveButtons 下に置くボタン。無ければnull
   */
  protected ReasonListPanel(Class<T> recordClass, String what, String column, Comparator<T> order, Item2 moveButtons) {
    this.recordClass = recordClass;
    this.what = what;
    this.column = column;
    this.order = order;
    // The new button is bound to no field because it is never disabled.
    Item2 buttons = new ItemList(new Item2[] {
        new UDButton(null, "新規(&N)", "newReason"),
        new UDButton("editButton", "編集(&E)", "editReason"),
        new UDButton("deleteButton", "削除(&R)", "deleteReason") });
    // When moveButtons is given, it is placed below the operation buttons in the same column.
    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(null,
        new TextItem(null, what, new Bind("listGrid", GridControl2.class)),
        moveButtons == null ? buttons : new BorderAttachments.VerticalAttachments(buttons, null, moveButtons)));
  }

  protected abstract String getReason(T rec);

  protected abstract void setReason(T rec, String reason);

  /** 新しい記録を書く直前 */
  protected void beforeInsert(T rec) {}

  /** 記録を削除して一覧から外した後 */
  protected void afterDelete() {}

  @Override
  protected void initPanel() {
    RecordStore<T> store = session.getStore(recordClass);
    T[] all = store.getAllRecords(null);
    // Sorted once here; later inserts and renames do not re-sort.
    Arrays.sort(all, order);
    reasons = new ArrayList<>(Arrays.asList(all));
    listGrid.setColumns(new GridControl.Column[] {
        new GridControl.TextColumn(column, "あいうえおかきくけこさしすせそ") {
          @Override protected String getCellText(int row) { return getReason(reasons.get(row)); }
        }
    });
    // The selection handler is bound by the method name "reasonSelection".
    listGrid.addListener(GridSelectionEvent.class, this, "reasonSelection");
    listGrid.setRowCount(reasons.size());
    // Called directly to disable edit and delete while no row is selected.
    reasonSelection();
  }

  @MethodAnnotation
  public void reasonSelection() {
    boolean selected = listGrid.getSelectedRow() >= 0;
    editButton.setEnabled(selected);
    deleteButton.setEnabled(selected);
  }

  @MethodAnnotation
  public void newReason(SelectionEvent e) {
    String text = InputDialog.promptText(getShell(), "新規" + what, what + "を入力します", null, SwtUtils.IME_KANJI);
    if (text == null) return;
    RecordStore<T> store = session.getStore(recordClass);
    T reason = store.newRecord();
    setReason(reason, text);
    // The hook runs after the text is set and before insert, so subclasses can fill other fields.
    beforeInsert(reason);
    reason.insert(null);
    // Appended and selected as the last row, column 0. For example, with 5 rows the new one
    // becomes row 5.
    reasons.add(reason);
    listGrid.setRowCount(reasons.size());
    listGrid.setSelection(reasons.size() - 1, 0);
  }

  @MethodAnnotation
  public void editReason(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    T reason = reasons.get(row);
    String text = InputDialog.promptText(getShell(), what + "変更", what + "を変更します", getReason(reason), SwtUtils.IME_KANJI);
    if (text == null) return;
    setReason(reason, text);
    reason.write(null);
    // The row count is unchanged, so only a redraw is needed to show the new text.
    listGrid.redraw();
  }

  @MethodAnnotation
  public void deleteReason(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    // Declining the confirmation leaves the record and the list untouched.
    if (!SwtUtils.askYesNo(getShell(), "この" + what + "を削除しますか？\n※既に使用されている場合は削除できません。")) return;
    try {
      // Any exception aborts after a notice, before the list is changed.
      reasons.get(row).deleteRecord(null);
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "削除できませんでした");
      return;
    }
    // Removed from the list only after the store delete succeeds, so the grid mirrors the store.
    reasons.remove(row);
    listGrid.setRowCount(reasons.size());
    listGrid.redraw();
    afterDelete();
  }
}
