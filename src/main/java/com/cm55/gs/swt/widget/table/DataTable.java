/*
 * Wraps a JFace TableViewer around a virtual SWT Table. The caller sets only a row count and
 * answers each FillItemEvent by filling the TableItem for that index. Whenever the selection
 * changes the table posts a TableSelectionEvent, which is also a DataSelectionEvent. Columns are
 * added one at a time with addColumn and dropped with removeAllColumns, initColumns or clear, and
 * clearAll makes rows request their contents again after column and count changes. The control is
 * always multi-select; when multiSelect is false, the selection listener trims a mouse selection
 * down to one row.
 */
package com.cm55.gs.swt.widget.table;

import java.util.Arrays;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.cm55.gs.swt.table.StringTable;
import com.cm55.ui.BaseControl;

/**
 * 仮想テーブル。行数だけを{@link #setItemCount(int)}で与え、表示される行の内容は{@link FillItemEvent}で
 * 受け手に求める。選択が変わると{@link TableSelectionEvent}（{@link DataSelectionEvent}）を送る。
 * Binder の Bind で作られる。
 */
public class DataTable extends BaseControl {

  protected TableViewer viewer;

  protected Table table;

  /** 複数選択か。コントロールは複数選択で作り、そうでない時は一行に絞る */
  protected boolean multiSelect;

  @Override
  protected Control createControl(Composite parent) {
    // MULTI is always set, and the listener below narrows the selection when multiSelect is false,
    // so the style never has to change after creation.
    int style = SWT.VIRTUAL | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL
      | SWT.MULTI;
    // Uses StringTable.newTable, so an empty table still asks for the height of a header plus ten
    // rows.
    viewer = new TableViewer(StringTable.newTable(parent, style));
    table = viewer.getTable();
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    // SWT.SetData fires when a virtual row is first shown or after clearAll, and each request is
    // passed on as a FillItemEvent.
    table.addListener(SWT.SetData, e -> {
      TableItem item = (TableItem)e.item;
      // 行を除いている最中に除かれる行が求められることがある。表に無い行は埋めない
      int index = table.indexOf(item);
      if (index >= 0) post(new FillItemEvent(index, item));
    });
    table.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // For example, with multiSelect false, a shift-click from row 2 to row 5 selects four
        // rows, and the selection is reset to the row of e.item alone before the event is posted.
        if (!multiSelect && table.getSelectionCount() > 1 && e.item != null) {
          table.setSelection(table.indexOf((TableItem)e.item));
        }
        fireSelection();
      }
    });
    return table;
  }

  /** 選択を知らせる */
  protected void fireSelection() {
    // Indices come sorted, so first is the lowest selected row. Selecting rows 7, 3 and 4 posts
    // first 3, count 3, and no selection posts first -1, count 0.
    int[] indices = getSelectionIndices();
    int first = indices.length == 0? -1:indices[0];
    post(new TableSelectionEvent(first, indices.length));
  }

  public TableViewer getViewer() {
    return viewer;
  }

  public TableViewer getTableViewer() {
    return viewer;
  }

  public Table getTable() {
    return table;
  }

  // ------------------------------------------------------------------------------------------
  // 列
  // ------------------------------------------------------------------------------------------

  /**
   * 列を加える。align は 0:左、1:中央、2:右、または SWT.LEFT/CENTER/RIGHT。自身を返す。
   */
  public DataTable addColumn(String title, int width, int align) {
    // GTKでは列を加えると行のモデルが作り直され、選択が外れる。先に選ばれていた行を選び直す
    int[] selection = table.getSelectionIndices();
    // toSwtAlign accepts either the 0/1/2 codes or SWT constants.
    TableColumn column = new TableColumn(table, toSwtAlign(align));
    column.setText(title == null? "":title);
    column.setWidth(width);
    column.setResizable(true);
    // 行が先に埋められていれば、この列の分も埋め直させる
    table.clearAll();
    // Reselects the rows saved before the column was added.
    if (selection.length > 0) table.setSelection(selection);
    return this;
  }

  /**
   * Maps 1 or SWT.CENTER to centre and 2 or SWT.RIGHT to right. Every other value, including 0 and
   * SWT.LEFT, maps to left.
   */
  static int toSwtAlign(int align) {
    switch (align) {
    case 1: case SWT.CENTER: return SWT.CENTER;
    case 2: case SWT.RIGHT: return SWT.RIGHT;
    default: return SWT.LEFT;
    }
  }

  public int getColumnCount() {
    return table.getColumnCount();
  }

  /** 列をすべて除く。行はそのままで、列を加え直すと内容を求め直す */
  public void removeAllColumns() {
    for (TableColumn c : table.getColumns()) c.dispose();
  }

  public void clearColumns() {
    removeAllColumns();
  }

  /** 列を作り直す準備。列と行を除き、見出しを表示するかを決める */
  public void initColumns(boolean headerVisible) {
    // Unlike removeAllColumns, this also drops every row by setting the item count to 0.
    table.setItemCount(0);
    removeAllColumns();
    table.setHeaderVisible(headerVisible);
  }

  public void setHeaderVisible(boolean value) {
    table.setHeaderVisible(value);
  }

  // ------------------------------------------------------------------------------------------
  // 行
  // ------------------------------------------------------------------------------------------

  /** 行数を設定し、内容を求め直す */
  public void setItemCount(int count) {
    // clearAll after setItemCount makes rows that already existed fire SetData again, so they do
    // not keep text from the earlier data. For example, going from 100 to 50 rows re-requests the
    // 50 that remain.
    table.setItemCount(count);
    table.clearAll();
  }

  public int getItemCount() {
    return table.getItemCount();
  }

  /** 表示内容を求め直す */
  public void redraw() {
    // clearAll resets every item, so each visible row is filled again through FillItemEvent before
    // redraw repaints.
    table.clearAll();
    table.redraw();
  }

  /** 行と列をすべて除く。呼び出し側は列を作り直す */
  public void clear() {
    // removeAll disposes the items as well, so the item count becomes 0, unlike removeAllColumns
    // on its own.
    removeAllColumns();
    table.removeAll();
  }

  public void setTopIndex(int index) {
    table.setTopIndex(index);
  }

  // ------------------------------------------------------------------------------------------
  // 選択
  // ------------------------------------------------------------------------------------------

  /** 複数選択にする */
  public void setMultiSelect(boolean value) {
    // Only the selection listener reads this flag. When it is false, setSelection(int[]),
    // setSelection(int, int) and selectAll can still select several rows.
    multiSelect = value;
  }

  public void setMultiSelection(boolean value) {
    setMultiSelect(value);
  }

  /** 行全体を選ぶ。コントロールは常に行全体を選ぶ */
  public void setFullSelection(boolean value) {
  }

  /** 仮想テーブルにする。コントロールは常に仮想 */
  public void setVirtual(boolean value) {
  }

  public int getSelectionIndex() {
    return table.getSelectionIndex();
  }

  public int[] getSelectionIndices() {
    // Sorted ascending, so callers and fireSelection see the lowest row first.
    int[] indices = table.getSelectionIndices();
    Arrays.sort(indices);
    return indices;
  }

  public int[] getSelectedIndices() {
    return getSelectionIndices();
  }

  /** 選択を設定して知らせる。負の位置は選択を外す */
  public void setSelection(int index) {
    // A negative index clears the selection. Either way a TableSelectionEvent is posted, even
    // though the change came from code.
    if (index < 0) table.deselectAll();
    else table.setSelection(index);
    fireSelection();
  }

  public void setSelection(int[] indices) {
    table.setSelection(indices);
    fireSelection();
  }

  public void setSelection(Integer[] indices) {
    // Unboxes each element, and a null element throws NullPointerException.
    int[] a = new int[indices.length];
    for (int i = 0; i < a.length; i++) a[i] = indices[i];
    setSelection(a);
  }

  /** 範囲を選択する */
  public void setSelection(int start, int end) {
    // Both ends are inclusive, as in SWT's Table.setSelection(int, int), and the table then
    // scrolls to show the selection.
    table.setSelection(start, end);
    table.showSelection();
    fireSelection();
  }

  public void selectAll() {
    table.selectAll();
    fireSelection();
  }

  public void deselectAll() {
    table.deselectAll();
    fireSelection();
  }

  public void clearSelection() {
    deselectAll();
  }

  // ------------------------------------------------------------------------------------------
  // イベント
  // ------------------------------------------------------------------------------------------

  public void addListener(Class eventType, Object target, String method) {
    // addListener, registerNamedListener, addHandler, addEventHandler, bindEvent and
    // setFillHandler all forward the same three arguments to addNamedListener.
    addNamedListener(eventType, target, method);
  }

  public void registerNamedListener(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }

  public void addHandler(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }

  public void addEventHandler(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }

  public void bindEvent(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }

  public void setFillHandler(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }
}
