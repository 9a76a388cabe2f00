/*
 * Lets the user add, rename and delete bug categories in a small dialog. The constructor lays out
 * a grid beside three buttons. init loads all categories from the session's store, in sorted
 * order, into a list that backs the grid. Each button handler changes one record, commits, and
 * then updates the list and grid to match. The edit and delete buttons start disabled and follow
 * the grid selection through categorySelection. The store and the list are set in init, so the
 * handlers depend on init having run first.
 */
package com.cm55.gs.swt.bug;

import com.cm55.gs.db.bug.BugCategory;
import com.cm55.gs.orm.Session;
import com.cm55.gs.service.ServerContext;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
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

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * バグ・要望一覧の設定。一覧を分類するカテゴリを登録・変更・削除する。
 */
public class BugSettings extends BasePanel {

  /** カテゴリの設定ダイアログを開く */
  public static void configure(Shell shell, Session session) {
    new Dialog(shell).open(session);
  }

  /** バグ・要望一覧のウィンドウを作る。セッションは開く時にサーバから得る */
  public static BugListWindow createListWindow(Shell shell, ServerContext server) {
    return new BugListWindow();
  }

  public static class Dialog extends PanelFactory<BugSettings> {
    public Dialog(Control control) {
      super(control, "バグ・要望カテゴリ", new BugSettings());
      getShell().setSize(400, 300);
    }
  }

  @FieldMarker public GridControl2 categoryGrid;
  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;

  /**
   * Grid rows in display order: grid row n reads categories.get(n), so every add or remove must be
   * followed by setRowCount.
   */
  private ArrayList<BugCategory> categories;
  private BugCategory.BugCategoryStore store;

  public BugSettings() {
    panelItem = new ControllerItem(this,
      new BorderAttachments.HorizontalAttachments(null,
        new TextItem(null, "カテゴリ", new Bind("categoryGrid", GridControl2.class)),
        new ItemList(new Item2[] {
          new UDButton(null, "新規(&N)", "newCategory"),
          new UDButton("editButton", "編集(&E)", "editCategory"),
          new UDButton("deleteButton", "削除(&R)", "deleteCategory")
        })));
  }

  @Override
  protected void init() {
    store = session.getStore(BugCategory.class);
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and newCategory
    // and deleteCategory add and remove entries.
    categories = new ArrayList<>(Arrays.asList(store.findAllSorted()));
    categoryGrid.setColumns(new Column[] {
      new Column("カテゴリ名", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override public String getCellText(int row) {
          return categories.get(row).bgc_name;
        }
      }
    });
    categoryGrid.setRowCount(categories.size());
    categoryGrid.addListener(GridEvents.GridSelectionEvent.class, this, "categorySelection");
    // No row is selected when the grid first appears, so both buttons start disabled.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  @MethodAnnotation
  public void categorySelection() {
    // A negative row means nothing is selected, which disables both buttons.
    int row = categoryGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @MethodAnnotation
  public void newCategory(SelectionEvent e) {
    // A null result or an all-blank name cancels without touching the database; otherwise the
    // trimmed name is stored, so "  UI " becomes "UI".
    String name = InputDialog.promptText(categoryGrid.getControl(), "新規カテゴリ", "カテゴリ名を入力します", null, 42);
    if (name == null || name.trim().isEmpty()) return;
    BugCategory category = store.newRecord();
    category.bgc_name = name.trim();
    // The record is committed before it joins the list, and it is appended at the end rather than
    // in sorted position; with 4 categories the new one becomes row 4 and is selected in column 0.
    category.insert(null);
    session.commit();
    categories.add(category);
    categoryGrid.setRowCount(categories.size());
    categoryGrid.setSelection(categories.size() - 1, 0);
  }

  @MethodAnnotation
  public void editCategory(SelectionEvent e) {
    int row = categoryGrid.getSelectedRow();
    if (row < 0) return;
    BugCategory category = categories.get(row);
    String name = InputDialog.promptText(categoryGrid.getControl(), "カテゴリ変更", "カテゴリ名を編集します", category.bgc_name, 42);
    if (name == null || name.trim().isEmpty()) return;
    category.bgc_name = name.trim();
    // The list holds the same object that was written, so a redraw shows the new name without
    // changing the row count.
    category.write(null);
    session.commit();
    categoryGrid.redraw();
  }

  @MethodAnnotation
  public void deleteCategory(SelectionEvent e) {
    int row = categoryGrid.getSelectedRow();
    if (row < 0) return;
    // A false answer means the user declined, and nothing is deleted.
    if (!SwtUtils.askRetry(deleteButton.getShell(), "このカテゴリを削除しますか？\n※使用されている場合は削除できません。")) return;
    // A delete that throws, for example for a category still in use, is rolled back and reported,
    // and the list and grid stay unchanged.
    try {
      categories.get(row).delete(null);
      session.commit();
    } catch (Exception ex) {
      session.rollback();
      SwtUtils.showNotice(deleteButton, "削除できませんでした");
      return;
    }
    // The row is dropped only after a successful commit. categorySelection then re-reads the grid
    // selection, which may now point at another row or at none, and resets the buttons.
    categories.remove(row);
    categoryGrid.setRowCount(categories.size());
    categoryGrid.redraw();
    categorySelection();
  }
}
