/*
 * Abstract list editor that shows an in-memory list in a grid, with new, edit, delete, up and down
 * buttons. Subclasses supply createEntry, confirmEdit and confirmDelete and draw cells from items;
 * this class changes the list and keeps the grid's row count and selection in step. Every grid
 * selection change calls reset, which enables buttons according to the selected row's position.
 * setDataList keeps the given list and getItems returns that same list, so callers see the order
 * left by the move buttons.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public abstract class ListPanel<T> extends BasePanel {

  @SuppressWarnings("unused")
  private static final Log log = LogFactory.getLog(ListPanel.class);

  /**
   * Grid rows index this list directly, and its size is the grid's row count.
   */
  protected ArrayList<T> items = new ArrayList<>();

  @FieldMarker
  public GridControl2 listGrid;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  @FieldMarker
  public Button upButton;

  @FieldMarker
  public Button downButton;

  public ListPanel() {
    // Button labels are tied to handler methods by name (newData, edit, delete, upData, downData).
    // The blank LabelItem separates the move buttons from the others.
    Item2 buttonsItem = new ItemList(new Item2[] {
        new UDButton(null, "新規", "newData"),
        new UDButton("editButton", "編集", "edit"), 
        new UDButton("deleteButton", "削除", "delete"),
        new LabelItem(null, ""), 
        new UDButton("upButton", "上へ", "upData"), 
        new UDButton("downButton", "下へ", "downData")});

    panelItem = new ControllerItem(this,
        new HorizontalAttachments(null, new Bind("listGrid", GridControl2.class), buttonsItem));
  }

  @Override
  protected void initContents() {
    listGrid.setMultiSelect(true);
    // Selection events are routed by method name to listSelection.
    listGrid.addListener(GridSelectionEvent.class, this, "listSelection");
  }

  protected void reset() {
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    upButton.setEnabled(false);
    downButton.setEnabled(false);

    // With no items, all four buttons stay disabled.
    if (items == null || items.size() == 0)
      return;

    // For example, with 3 items: row 0 enables edit, delete and down but not up; row 2 enables up
    // but not down; no selection (-1) enables none.
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
    upButton.setEnabled(row > 0);
    downButton.setEnabled(row >= 0 && row < items.size() - 1);
  }

  private void doNothing() {
  }

  public void setItems(T[] data) {
    // The array is copied into a new ArrayList so that add and remove work; Arrays.asList alone
    // returns a fixed-size list.
    setDataList(new ArrayList<>(Arrays.asList(data)));
  }

  public void setDataList(ArrayList<T> dataList) {
    this.items = dataList;
    // A null list shows zero rows.
    if (dataList == null) {
      listGrid.setRowCount(0);
    } else {
      listGrid.setRowCount(dataList.size());
    }
    reset();
  }

  public ArrayList<T> getItems() {
    return items;
  }

  @MethodAnnotation
  public void listSelection(GridSelectionEvent e) {
    reset();
  }

  /**
   * 新規ボタン
   */
  @MethodAnnotation
  public void newData(SelectionEvent e) {

    // 新しい項目を生成する。このときユーザが任意の操作を行う。
    T data = createEntry();
    // A null result means creation was cancelled, so nothing is added.
    if (data == null) return;

    // 項目を追加し、行を増やして追加した項目を選択する
    items.add(data);
    listGrid.setRowCount(items.size());
    // The newly appended last row is selected.
    listGrid.setSelection(items.size() - 1, 0);
  }

  protected abstract T createEntry();

  /**
   * 編集ボタン
   */
  @MethodAnnotation
  public void edit(SelectionEvent e) {

    int row = listGrid.getSelectedRow();
    if (row < 0)
      return;

    // The row is redrawn only when the subclass reports that the item changed.
    if (confirmEdit(items.get(row))) {
      listGrid.redrawRow(row);
    }
  }

  protected abstract boolean confirmEdit(T data);

  /**
   * 削除ボタン
   */
  @MethodAnnotation
  public void delete(SelectionEvent e) {

    int row = listGrid.getSelectedRow();
    if (row < 0)
      return;

    if (!confirmDelete(items.get(row)))
      return;

    items.remove(row);
    // After deleting the last row, the selection moves to the new last row. For example, deleting
    // row 2 of 3 selects row 1, and deleting the only item leaves row -1.
    if (row >= items.size()) {
      row--;
    }
    listGrid.setRowCount(items.size());
    listGrid.setSelection(row, 0);
  }

  protected abstract boolean confirmDelete(T data);

  /**
   * 上へボタン
   */
  @MethodAnnotation
  public void upData(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // Row 0 or no selection leaves nothing to move up.
    if (row < 1) return;
    // Removing the item and reinserting it at row - 1 swaps it with its predecessor. For example,
    // [A,B,C] with row 1 becomes [B,A,C], and the selection follows to row 0.
    T data = items.remove(row);
    items.add(row - 1, data);
    listGrid.redraw();
    listGrid.setSelection(row - 1, 0);
  }

  /**
   * 下へボタン
   */
  @MethodAnnotation
  public void downData(SelectionEvent e) { 
    int row = listGrid.getSelectedRow();
    if (row < 0)
      return;
    // The last row cannot move down.
    if (items.size() - 1 <= row) return;
    T data = items.remove(row);
    items.add(row + 1, data);
    listGrid.redraw();
    listGrid.setSelection(row + 1, 0);
  }
}
