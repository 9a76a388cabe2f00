/*
 * Lists bulk contact sets in a grid backed by a ContactSetList, where grid row i maps to
 * contacts.getItem(i).getContactSet(). Grid selection is republished as a RowSelection event for
 * the owning panel. Owners change the list through addSet, getSelectedSet, removeSelectedRow and
 * deleteSelectedSet, each of which keeps the grid's row count and selection in step with contacts.
 * SetSelectionDialog reuses the panel and returns the selected set as its output. contacts is
 * created in initialize, so these methods depend on initialize having run.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.ui.Task;
import com.cm55.gs.bl.billing.ContactSetList;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.SwtUtils;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Control;

/**
 * 一括コンタクトリストパネル
 *
 *
 */
public class ContactSetListPanel extends BasePanel {

  public static class SetSelectionDialog extends BaseDialog<ContactSetListPanel, ContactSet> {

    public SetSelectionDialog(Control parentControl) {
      super(parentControl, "一括コンタクト選択", new ContactSetListPanel());
    }

    @Override
    public ContactSet getOutput() {
      // Without a selection the dialog shows a notice and returns null as its output.
      ContactSet current = panel.getSelectedSet();
      if (current == null) {
        SwtUtils.showNotice(getShell(), "選択されていません");
        return null;
      }
      return (current);
    }
  }

  private static final Logger logger = LogFactory2.getLogger(ContactSetListPanel.class);

  /*
   * コントローラ
   */
  private ContactSetList contacts;

  @FieldMarker
  public GridControl2 grid;

  public ContactSetListPanel() {
    // The panel holds only the grid, which is bound by the name "grid" to the field below.
    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(null, new Bind("grid", GridControl2.class), null));
  }

  @Override
  protected void initialize() {
    // The list is created before the row count is set, because the column callbacks read from it.
    contacts = new ContactSetList(database);

    grid.setMultiSelect(true);
    // The handler is named by string, so it must match gridSelection exactly.
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    grid.setColumns(new GridControl.Column[] { new GridControl.Column("作成日時", "1111/11/11 11:11:11 ") {

      @Override
      protected String getCellText(int row) {
        return contacts.getItem(row).getContactSet().getTrace().formatDateTime();
      }
    }, new GridControl.Column("スタッフ", "＊＊＊＊＊＊＊＊＊＊") {

      @Override
      protected String getCellText(int row) {
        return contacts.getItem(row).getContactSet().getTrace().getStaff().getName();
      }
    }, new GridControl.Column("名称", null) {

      @Override
      protected String getCellText(int row) {
        return contacts.getItem(row).getContactSet().ccs_title;
      }
    }, new GridControl.NumberColumn("顧客数", "12345678") {

      @Override
      protected Number getNumber(int row) {
        // The count is the size of the id set returned by findContactIds, worked out again each
        // time this cell is read.
        return contacts.getItem(row).getContactSet().findContactIds().size();
      }
    } });

    // The grid starts with one row per entry in contacts.
    grid.setRowCount(contacts.size());
  }

  /**
   * コンタクトセット選択。
   *
   * @param ignore 選択イベント
   */
  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent ignore) {
    // Passes the grid's row on unchanged, including a negative value when nothing is selected.
    publish(new RowSelection(ignore.row));
  }

  /**
   * コンタクトセットの追加。
   *
   * @param rec
   */
  public void addSet(ContactSet rec) {

    // ストアに追加
    contacts.addContactSet(rec);

    // グリッドの更新
    grid.setRowCount(contacts.size());
    // The new set is appended at the end, so with 3 sets before the add the list holds 4 and row 3
    // is selected.
    grid.setSelection(contacts.size() - 1, 0);
  }

  /**
   * 選択されたコンタクトセットを取得する。
   *
   * @return
   */
  public ContactSet getSelectedSet() {
    int row = grid.getSelectedRow();
    if (row < 0)
      return (null);
    // Returns null when nothing is selected, which callers use to skip their action.
    return contacts.getItem(row).getContactSet();
  }

  /**
   * 選択行を再描画する。
   */
  public void removeSelectedRow() {
    int row = grid.getSelectedRow();
    if (row < 0)
      return;

    // Only redraws the selected row; no row is removed and the row count stays the same.
    grid.redrawRow(row);
  }

  /**
   * 選択されたセットを削除する。
   */
  public void deleteSelectedSet() {
    // Declared final because the task below reads it.
    final int row = grid.getSelectedRow();
    if (row < 0)
      return;

    // 削除して良いか確認
    boolean yes = SwtUtils.askRetry(getShell(), "この一括コンタクトを削除していいですか？");
    if (!yes)
      return;

    // 削除実行
    new ProgressDialog(getShell(), "削除中").run(new Task<Object>() {

      // Deletion runs inside a ProgressDialog task that gets the tracker for progress reporting.
      public Object execute(ProgressTracker info) {
        contacts.deleteContactSet(info, row);
        return (null);
      }
    });

    // 行数更新と選択
    grid.setRowCount(contacts.size());
    // Deleting row 4 of 5 leaves 4 rows, so 4 >= 4 moves the selection to row 3; deleting row 1 of
    // 5 keeps the selection at row 1.
    int newRow = row;
    // 最後の行だったなら、一つ手前を選択。そうでないなら同じ位置を選択
    if (newRow >= contacts.size())
      newRow--;
    grid.setSelection(newRow, 0);
  }

  // ///////////////////////////////////////////////////////////////
  //
  // イベント
  //
  // ///////////////////////////////////////////////////////////////

  /**
   * グリッドイベント。
   */
  public class RowSelection {

    /**
     * The selected grid row, negative when none.
     */
    public final int row;

    private RowSelection(int row) {
      this.row = row;
    }
  }
}
