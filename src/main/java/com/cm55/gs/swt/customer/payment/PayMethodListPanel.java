/*
 * Shows every payment method in a grid and lets the user add, edit or delete one through the edit
 * dialog. initPanel takes the DAO from the session, defines four columns that read the cached
 * payMethods list by row index, and loads that list. The grid only holds a row count, so each
 * change to payMethods is followed by setRowCount or redrawRow. Edit and delete act on the grid's
 * selected row, and the selection listener turns their buttons on or off.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PayMethod.PayMethodDao;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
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
 * 支払い方法の一覧を表示.
 */
public class PayMethodListPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(PayMethodListPanel.class);

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/pay/PayMethod.html");
  }

  @FieldMarker
  public GridControl2 methodGrid;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  public PayMethodListPanel() {
    // The names "methodGrid", "editButton" and "deleteButton" match the public fields below, and
    // "newMethod", "editMethod" and "deleteMethod" match the handler methods. The new button is
    // given a null name and has no field, so initPanel never disables it.
    panelItem = new ControllerItem(this, new HorizontalAttachments(
        null,
        new Bind("methodGrid", GridControl2.class),
        new AlignedItem.TopAligned(
            new ItemList(new Item2[] {
                new UDButton(null, "新規", "newMethod"),
                new UDButton("editButton", "編集","editMethod"),
                new UDButton("deleteButton", "削除","deleteMethod")
        }))));
  }

  /**
   * Backing list for the grid: element i is shown as row i, and every column getter indexes it
   * directly, so it must stay in step with the row count.
   */
  private ArrayList<PayMethod> payMethods;
  private PayMethodDao payMethodDao;

  @Override
  protected void initPanel() {
    // Reads the inherited session, so the session has to be set before initPanel runs.
    payMethodDao = (PayMethodDao) session.getDao(PayMethod.class);
    methodGrid.setColumns(new Column[]{
        new Column("名称", "＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            return payMethods.get(row).pmd_name;
          }
        },
        new Column("説明", null) {
          @Override
          protected String getCellText(int row) {
            return payMethods.get(row).pmd_desc;
          }
        },
        new RightAlignedColumn("標準手数料", "01234567890") {
          @Override
          protected String getCellText(int row) {
            return payMethods.get(row).pmd_std_tr_fee.format();
          }
        },
        new TextColumn("口座", "＊＊＊") {
          @Override
          protected String getCellText(int row) {
            // A method that needs a source bank account shows "○" in this column; any other shows
            // an empty cell.
            return payMethods.get(row).pmd_needs_source_bank ? "○":"";
          }
        }
    });
    methodGrid.setMultiSelect(true);
    methodGrid.addListener(GridSelectionEvent.class,this, "methodSelection");
    // Both buttons start disabled and are enabled only once methodSelection reports a selected
    // row.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    loadMethods();
  }

  private final void loadMethods() {
    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList because newMethod
    // adds to it and deleteMethod removes from it.
    payMethods = new ArrayList<>(Arrays.asList(payMethodDao.findAll(null)));
    methodGrid.setRowCount(payMethods.size());
  }

  @MethodAnnotation
  protected void methodSelection(GridSelectionEvent event) {
    // A row of -1 means nothing is selected, which disables both buttons.
    editButton.setEnabled(event.row >= 0);
    deleteButton.setEnabled(event.row >= 0);
  }

  /**
   * 「新規」
   */
  @MethodAnnotation
  public void newMethod(SelectionEvent event) {

    // ダイアログを開いて結果を取得
    Long id = new PayMethodEditPanel.PayMethodEditDialog(getShell()).showAndGetId(session, null);

    // キャンセルの場合、何もしない
    if (id == null) return;

    // 結果のIDから支払方法を得る
    PayMethod method = payMethodDao.findRecord(id);

    // 追加
    assert(method != null);
    // The new record is appended after the rows loaded by findAll, whatever their order, and then
    // becomes the selected last row.
    payMethods.add(method);

    // データを反映
    methodGrid.setRowCount(payMethods.size());
    methodGrid.setSelection(payMethods.size() - 1, 0);
  }

  /**
   * 「編集」
   */
  @MethodAnnotation
  public void editMethod(SelectionEvent event) {
    int row = methodGrid.getSelectedRow();
    // A negative row means no selection, so the handler does nothing.
    if (row < 0)  return;

    // ダイアログを開いて結果を取得
    Long id = new PayMethodEditPanel.PayMethodEditDialog(getShell()).showAndGetId(session, payMethods.get(row).f_id);

    // キャンセルの場合、何もしない
    if (id == null) return;

    // 該当行を書き直すだけ
    methodGrid.redrawRow(row);
  }

  /**
   * 「削除」
   */
  @MethodAnnotation
  public void deleteMethod(SelectionEvent event) {
    int row = methodGrid.getSelectedRow();
    if (row < 0)  return;

    // Deletion goes ahead only if the user confirms this prompt.
    boolean yes = SwtUtils.askRetry(
        getShell(), "この支払い方法を削除しますか？\n※既に使用されている場合は削除できません");
    if (!yes) return;

    PayMethod method = payMethods.get(row);
    try {
      // When deleteRecord throws, such as for a method already in use, the row is kept and only a
      // notice is shown.
      method.deleteRecord(null);
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "削除できませんでした");
      return;
    }

    // After removal the selection stays at the same index, or moves up one when the last row was
    // deleted. For example, deleting row 2 of 3 leaves 2 rows and selects row 1. Deleting the only
    // row gives -1, which is passed to setSelection.
    payMethods.remove(row);
    if (row >= payMethods.size()) row--;
    methodGrid.setRowCount(payMethods.size());
    methodGrid.setSelection(row, 0);
  }

  /**
   * Dialog titled "支払方法一覧" that wraps a new PayMethodListPanel.
   */
  public static class PayMethodListDialog extends BasePanel.PanelFactory<PayMethodListPanel> {
    public PayMethodListDialog(Control parentControl) { super(parentControl, "支払方法一覧", new PayMethodListPanel()); }
  }

}
