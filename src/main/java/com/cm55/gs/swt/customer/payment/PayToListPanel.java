/*
 * Lists one customer's payment destinations (PayTo records) in a user-controlled order and lets
 * the user add, edit, delete and reorder them. payTos backs the grid, with element i shown as row
 * i. setCustomer switches customers: it first writes each current row's index into pyt_number for
 * the previous customer, then loads the new customer's records. upper and lower move a row and
 * call saveOrder to store positions inside one transaction. setCustomer needs payToDao and
 * payToGrid, so it must be called after initPanel.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PayTo;
import com.cm55.gs.db.pay.PayTo.PayToDao;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.customer.payment.PayToEditPanel.PayToEditDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.payment.SupplierPaymentPage;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.ControllerItem;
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

/**
 * 指定顧客への、支払い先口座を管理する
 *
 * PayToテーブルの複数レコードを表示する
 */
public class PayToListPanel extends BasePanel {

  /**
   * ロガー
   */
  private static final Logger logger = LogFactory2.getLogger(SupplierPaymentPage.class);

  /** 支払い先口座のグリッド */
  @FieldMarker
  public GridControl2 payToGrid;

  /** 支払い先口座のリスト */
  private ArrayList<PayTo> payTos;

  /** 対象の顧客 */
  private Customer customer;

  /** 支払い先口座のストア */
  private PayToDao payToDao;

  @FieldMarker
  public Button newButton;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  @FieldMarker
  public Button upperButton;

  @FieldMarker
  public Button lowerButton;

  public PayToListPanel() {
    // The Bind and button names match the public fields, and the command names match the handler
    // methods.
    panelItem = new ControllerItem(this,
        new HorizontalAttachments(
            null,
            new Bind("payToGrid", GridControl2.class),
            new VerticalAttachments(
                new ItemList(new Item2[] {
                    new UDButton("newButton", "新規", "newPayTo"),
                    new UDButton("editButton", "編集", "editPayTo"),
                    new UDButton("deleteButton", "削除", "deletePayTo")
                }),
                null,
                new ItemList(new Item2[] {
                    new UDButton("upperButton","上へ","upper"),
                    new UDButton("lowerButton","下へ","lower")
                }))));
  }

  @Override
  protected void initPanel() {
    payToDao = (PayToDao) session.getDao(PayTo.class);
    payToGrid.setColumns(new Column[] {
        new Column("支払方法", null) {
          @Override
          protected String getCellText(int row) {
            // Each row is labelled with the toString of its record's payment method, looked up
            // through getPayMethod.
            return payTos.get(row).getPayMethod().toString();
          }
        },
        new Column("口座等", null) {
          @Override
          protected String getCellText(int row) {
            return payTos.get(row).pyt_account;
          }
        },
        new Column("手数料負担", "手数料負担**") {
          @Override
          protected String getCellText(int row) {
            PayTo payTo = payTos.get(row);
            PayMethod method = payTo.getPayMethod();
            // A method with zero standard fee shows "----". Otherwise pyt_incur_tr_fee picks "自社側"
            // (true) or "相手側" (false).
            if (method.pmd_std_tr_fee.isZero()) return "----";
            if (payTo.pyt_incur_tr_fee) return "自社側";
            return "相手側";
          }
        }});
    payToGrid.setMultiSelect(true);
    payToGrid.addListener(GridSelectionEvent.class, this, "payToSelection");
    // Every button starts disabled. setCustomer controls newButton, and payToSelection controls
    // the rest.
    newButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    upperButton.setEnabled(false);
    lowerButton.setEnabled(false);
  }

  /**
   * 対象顧客をセットする
   */
  public void setCustomer(Customer customer) {
    // いままでの顧客があればnumberを書き込む
    if (this.customer != null) {
      // Stores the displayed order for the customer being left: row i is written with pyt_number
      // i. Each record is written on its own, not inside a transaction as in saveOrder. payTos is
      // non-null here because it was loaded when that customer was set.
      for (int i = 0; i < payTos.size(); i++) {
        PayTo payTo = payTos.get(i);
        payTo.pyt_number = i;
        payTo.write(null);
      }
    }

    this.customer = customer;
    // With no customer the grid is emptied and new entries are blocked, so newPayTo always has a
    // customer to pass on.
    if (this.customer == null) {
      payTos = new ArrayList<>();
      payToGrid.setRowCount(0);
      newButton.setEnabled(false);
      return;
    }
    newButton.setEnabled(true);
    // Copied into an ArrayList because the list is later added to, removed from and reordered.
    payTos = new ArrayList<>(Arrays.asList(payToDao.findByCustomer(this.customer.f_id)));

    PayToDao payToStore = (PayToDao) session.getDao(PayTo.class);
    payToGrid.setRowCount(payTos.size());
    // Row and column -1 leave no row selected after the reload.
    payToGrid.setSelection(-1, -1);
  }

  @MethodAnnotation
  public void payToSelection(GridSelectionEvent event) {
    // For example, with 3 rows, selecting row 0 enables edit, delete and down. Row 2 enables edit,
    // delete and up. Row -1 disables all four.
    editButton.setEnabled(event.row >= 0);
    deleteButton.setEnabled(event.row >= 0);
    upperButton.setEnabled(event.row > 0);
    lowerButton.setEnabled(event.row >= 0 && event.row < payTos.size()-1);
  }

  /**
   * 「新規」
   */
  @MethodAnnotation
  public void newPayTo(SelectionEvent event) {
    // A new record goes to the end of the list. Its pyt_number is written only by a later
    // saveOrder or a customer switch.
    Long id = new PayToEditDialog(getShell()).openFor(session, null, customer);
    if (id == null) return;

    PayToDao store = (PayToDao) session.getDao(PayTo.class);
    payTos.add(store.findRecord(id));
    payToGrid.setRowCount(payTos.size());
    payToGrid.setSelection(payTos.size()-1,0);
  }

  /**
   * 「編集」
   */
  @MethodAnnotation
  public void editPayTo(SelectionEvent event) {
    int row = payToGrid.getSelectedRow();
    if (row < 0) return;
    PayTo payTo = payTos.get(row);

    // The customer is passed so the edit panel can check and stamp it.
    Long id = new PayToEditDialog(getShell()).openFor(session, payTo.f_id, customer);
    if (id == null) return;

    payToGrid.redrawRow(row);
  }

  /**
   * 「削除」
   */
  @MethodAnnotation
  public void deletePayTo(SelectionEvent event) {
    int row = payToGrid.getSelectedRow();
    if (row < 0)  return;

    boolean yes = SwtUtils.askRetry(
        getShell(), "この支払先を削除しますか？\n※既に使用されている場合は削除できません");
    if (!yes) return;

    PayTo payTo = payTos.get(row);
    try {
      // If deleteRecord throws, for example for a destination already in use, the row is kept and
      // only a notice is shown.
      payTo.deleteRecord(null);
    } catch (Exception ex) {
      SwtUtils.showNotice(getShell(), "削除できませんでした");
      return;
    }

    payTos.remove(row);
    payToGrid.setRowCount(payTos.size());
    // Deleting the last row moves the selection up one. Deleting the only row leaves -1.
    if (row >= payTos.size()) row--;
    payToGrid.setSelection(row, 0);
  }

  /**
   * 「上へ」
   */
  @MethodAnnotation
  public void upper(SelectionEvent event) {
    int row = payToGrid.getSelectedRow();
    if (row < 1) return;
    // Swaps the selected row with the one above it. For example, [A,B,C] with row 2 selected
    // becomes [A,C,B] with row 1 selected.
    payTos.add(row-1, payTos.remove(row));
    payToGrid.setSelection(row-1, 0);
    // Up stays enabled only while the moved row is still below the top.
    upperButton.setEnabled(row-1>0);
    saveOrder();
  }

  /**
   * 「下へ」
   */
  @MethodAnnotation
  public void lower(SelectionEvent event) {
    int row = payToGrid.getSelectedRow();
    if (row < 0)  return;
    // The last row cannot move down.
    if ((payTos.size()-1) <= row) return;
    payTos.add(row+1, payTos.remove(row));
    payToGrid.setSelection(row+1, 0);
    // For example, with 3 rows, moving row 0 down to row 1 keeps down enabled because 1 < 2.
    lowerButton.setEnabled(row+1 < payTos.size()-1);
    saveOrder();
  }

  /** 並び順をpyt_numberとして書き込む */
  private void saveOrder() {
    // Numbers the records 0 to n-1 in list order and writes them all in one transaction. If a
    // write throws, commit is skipped and the finally block rolls the transaction back.
    Transaction savept = session.beginTransaction();
    try {
      int number = 0;
      for (PayTo rec: payTos) {
        rec.pyt_number = number++;
        rec.write(null);
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

}
