/*
 * Lists all order kinds in a grid and lets the user add, rename and delete them. After a create,
 * after a rename, and after a delete that succeeds, reset reloads the whole list from the
 * OrderKind store; it also clears the selection and disables edit and delete until a row is
 * selected again. getOrderKind lets other code read the selected kind.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem.TopAligned;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.Bind;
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
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 発注種類の一覧と編集
 *
 */
public class OrderKindPanel extends BasePanel {

  final static private Logger logger = LogFactory2.getLogger(OrderKindPanel.class);

  @FieldMarker
  public GridControl2 listGrid;

  @FieldMarker
  public Button newButton, editButton, deleteButton;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/SuppOrderKind.html");
  }

  public OrderKindPanel() {
    Item2 kindItem = new HorizontalAttachments(null,
      new Bind("listGrid", GridControl2.class),
      new TopAligned(
        new ItemList(
          new UDButton("newButton", "新規", "newKind"),
          new UDButton("editButton", "編集", "editKind"),
          new UDButton("deleteButton", "削除", "deleteKind")
        )
      ));

    panelItem = new ControllerItem(this, kindItem);
  }

  @Override
  protected void initControls() {
    // The grid reads names from kinds, so reset, called at the end, loads the list after the
    // columns exist.
    listGrid.setColumns(
      new GridControl.Column("名称", null) {
        @Override
        protected String getCellText(int row) {
          return kinds.get(row).sok_name;
        }
      }
    );
    // Multi-select is turned on, but every handler acts only on getSelectedRow.
    listGrid.setMultiSelect(true);
    listGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    reset();
  }

  /**
   * Snapshot of all kinds as last loaded by reset; grid row i shows element i.
   */
  private ArrayList<OrderKind> kinds;

  private void reset() {
    OrderKind.OrderKindStore kindStore = session.getStore(OrderKind.class);
    // A fresh list is built on each call, so records written or deleted since the last load show
    // up.
    kinds = new ArrayList<>(Arrays.asList(kindStore.getAllRecords(null)));
    listGrid.setRowCount(kinds.size());
    listGrid.setSelection(-1,-1);
    listGrid.redraw();
    deleteButton.setEnabled(false);
    editButton.setEnabled(false);
  }

  private final void noop() {};


  /** 選択されている発注書種類。選択が無ければnull */
  public OrderKind getOrderKind() {
    // Returns null before initControls has run, when nothing is selected, or when the selected row
    // lies past the loaded list.
    if (kinds == null || listGrid == null) return null;
    int row = listGrid.getSelectedRow();
    if (row < 0 || row >= kinds.size()) return null;
    return kinds.get(row);
  }

  @MethodAnnotation
  public void gridSelection() {
    int row = listGrid.getSelectedRow();
    // Edit and delete are enabled only while a row is selected.
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @MethodAnnotation
  public void newKind(SelectionEvent e) {
    String s = InputDialog.promptTextWithDefaultIme(getShell(), "新規作成", "新規発注種類名称を入力", null);
    // Cancel returns null and creates nothing; any other text returned becomes the name of a new
    // kind.
    if (s==null) return;

    OrderKind.OrderKindStore store = session.getStore(OrderKind.class);
    OrderKind rec = store.newRecord();
    rec.sok_name = s;
    rec.write(null);

    reset();
  }

  @MethodAnnotation
  public void editKind(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    OrderKind rec = kinds.get(row);
    String s = InputDialog.promptTextWithDefaultIme(getShell(), "名称変更", "発注種類名称を変更", rec.sok_name);
    if (s==null) return;
    rec.sok_name = s;
    // A DbException from the write is caught and the list is still reloaded, so the grid shows
    // whatever the store holds.
    try {
      rec.write(null);
    } catch (DbException ex) {
      // silent
    }
    reset();
  }

  @MethodAnnotation
  public void deleteKind(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    OrderKind rec = kinds.get(row);
    boolean yes = SwtUtils.askRetry(getShell(), "「" + rec.sok_name + "」を削除" + "しますか？" + "\n"
          + "※既に使用されている場合は削除できないこともあります");
    if (!yes) return;
    try {
      // On a DbException the user sees a notice and the list is left as is, without reloading.
      rec.deleteRecord(null);
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "削除できません");
      return;
    }
    reset();
  }

  /**
   * Opens a new OrderKindPanel under the given title through the panel factory.
   */
  static public class OrderKindWindow extends BasePanel.PanelFactory<OrderKindPanel> {
    public OrderKindWindow(Control parentControl) {
      super(parentControl, "発注種類リスト", new OrderKindPanel());
    }
  }
}
