/*
 * Lists the contact history of the customer held as the record of the RecordPanel base, in a
 * four-column grid. refreshView loads that customer's contacts into an array, and every column
 * reads the array by row index, so the row count is set from the same array. With no customer the
 * grid is emptied and the old array goes unread. ContactHistoryDialog shows the panel inside a
 * CustomerChooser.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.db.customer.CustomerContact.CustomerContactStore;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.CustomerChooser;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TextUtil;

import org.eclipse.swt.widgets.Control;

/**
 * 顧客のコンタクト履歴を表示する。
 */
public class ContactHistoryPanel extends RecordPanel<Customer> {

  private static final Logger logger = LogFactory2.getLogger(ContactHistoryPanel.class);

  @FieldMarker public GridControl2 histGrid;
  private CustomerContact[] contacts;

  public ContactHistoryPanel() {
    super(Customer.class, false);
    this.panelItem = new ControllerItem(this, new Bind("histGrid", GridControl2.class));
  }

  @Override
  protected void initialize() {
    histGrid.setColumns(new Column[] {//
        new Column("日時", "1111/11/11 11:11:11 ") { // NO-NLS
          @Override
          protected String getCellText(int row) {
            CustomerContact tcd = contacts[row];
            return tcd.getTrace().toDisplayString();
          }
        },
        new Column("区分", "＊＊＊＊＊＊＊＊") { // NO-NLS
          @Override
          protected String getCellText(int row) {
            CustomerContact tcd = contacts[row];
            return tcd.getContactKind().cck_name;
          }
        },
        new TextColumn("一括", "＊＊＊") { // NO-NLS
          @Override
          protected String getCellText(int row) {
            CustomerContact c = contacts[row];
            // ○ marks a contact that has a contact set id, i.e. one entered as part of a batch.
            if (c.cct_contact_set_id != null)
              return "○";
            return "";
          }
        },
        new Column("メモ", null) {
          @Override
          protected String getCellText(int row) {
            CustomerContact c = contacts[row];
            if (c.cct_memo == null)
              return "";
            // Line breaks become | so that a multi-line memo fits one grid row; a null memo shows
            // blank.
            return TextUtil.replaceLineBreaks(c.cct_memo, "|");
          }
        }, });
    histGrid.setMultiSelect(true);
  }

  @Override
  protected void refreshView() {

    // With zero rows no column reads contacts, which may still hold the previous customer's list.
    if (record == null) {
      histGrid.setRowCount(0);
      return;
    }

    CustomerContactStore histStore = session.getStore(CustomerContact.class);
    // The new array replaces contacts before the row count is set from its length, so columns
    // never index past it.
    contacts = histStore.findByCustomer(record);

    histGrid.setRowCount(contacts.length);
  }

  public static class ContactHistoryDialog extends CustomerChooser implements SizedDialog.ValueConsumer {
    public ContactHistoryDialog(Control parentControl) {
      super(parentControl, "コンタクト履歴", new ContactHistoryPanel());
    }
  }

}
