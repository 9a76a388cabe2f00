/*
 * Shows the contact records of a chosen customer in a grid and lets the user add, edit or delete
 * them. Choosing a customer in customerPanel publishes a CustomerChange event. customerSelection
 * handles it by setting the customer on contactStore and resetting the grid's row count. Every
 * grid column reads its row from contactStore by index, so grid rows and list positions must stay
 * aligned after each add or remove. New and edit both open IndivContactEditWindow with a Pair of
 * the record (null for a new one) and the current customer. Edit and delete only go ahead when
 * tryLock returns null.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.bl.billing.CustomerContactList;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.customer.CustomerSelectPanel2;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;
import com.cm55.util.TextUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 個別コンタクトリスト編集パネル。
 *
 *
 */
public class ContactListPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(ContactListPanel.class);

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/customer/IndivContactList.html");
  }

  public static class ContactListWindow extends PanelFactory<ContactListPanel> {

    public ContactListWindow(Control parentControl) {
      super(parentControl, "個別コンタクトリスト", new ContactListPanel());
    }
  }

  /**
   * The row source for every grid column: a grid row index is a position in this list, and it is
   * created in initialize, so no column can be read before initialize runs.
   */
  private CustomerContactList contactStore;

  @FieldMarker
  public CustomerSelectPanel2 customerPanel;

  /**
   * Matches the "listGrid" Bind in the constructor's layout; the button fields below match the
   * names given to their UDButtons.
   */
  @FieldMarker
  public GridControl2 listGrid;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  public ContactListPanel() {

    addSubPanel(customerPanel = new CustomerSelectPanel2());
    // The third argument of each UDButton names its handler method below (newContact, editContact,
    // deleteContact), so renaming a handler means changing this string too; the new button has a
    // null name because no field refers to it.
    Item2 buttonsItem = new ItemGroup(new Item2[] { new UDButton(null, "新規", "newContact"),
        new UDButton("editButton", "編集", "editContact"), new UDButton("deleteButton", "削除", "deleteContact") });
    // Stacks the customer chooser on top, the grid in the middle and the right-aligned button
    // group at the bottom.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new TextItem(null, "顧客選択", customerPanel.getItem()), new Bind("listGrid", GridControl2.class),
        new TextItem(null, "", new AlignedItem.RightAligned(buttonsItem))));
  }

  // 編集、削除ボタンの有効・無効切り替え
  @Override protected void updateButtons() {
    // A negative row means nothing is selected, so with row -1 both buttons are disabled and with
    // row 0 or more both are enabled.
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  /**
   * 初期化。
   */
  @Override
  protected void initialize() {

    // The handler is named by string, so this must match the customerSelection method name
    // exactly.
    customerPanel.subscribe(CustomerSelectPanel2.CustomerChange.class, this, "customerSelection");

    listGrid.setMultiSelect(true);
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "contactSelection");
    listGrid.setColumns(new GridControl.Column[] { new GridControl.Column("日時", "1111/11/11 11:11:11 ") {

      @Override
      protected String getCellText(int row) {
        return contactStore.getContact(row).getTrace().formatDateTime();
      }
    }, new GridControl.Column("スタッフ", "1234567890123456") {

      @Override
      protected String getCellText(int row) {
        return contactStore.getContact(row).getTrace().getStaff().getName();
      }
    }, new GridControl.NumberColumn("番号", "1234567890") {

      @Override
      protected Number getNumber(int row) {
        return contactStore.getContact(row).cct_number;
      }
    }, new GridControl.Column("顧客", null) {

      @Override
      protected String getCellText(int row) {
        Customer customer = contactStore.getContact(row).getCustomer();
        // Joins the customer code and name with a full-width colon, so code 120 and name "Yamada"
        // show as "120：Yamada".
        return "" + customer.cst_code + "：" + customer.getName();
      }
    }, new GridControl.Column("区分", "12345678970123") {

      @Override
      protected String getCellText(int row) {
        return contactStore.getContact(row).getContactKind().cck_name;
      }
    }, new GridControl.Column("メモ", null) {

      @Override
      protected String getCellText(int row) {
        String memo = contactStore.getContact(row).cct_memo;
        if (memo == null) {
          return "";
        }
        // 改行を「|」に置き換えて一行で表示
        return TextUtil.replaceLineBreaks(memo, "|");
      }
    } });
    // contactStore is assigned before any row count is set, so the grid has no rows for the column
    // callbacks above to read until the list exists.
    contactStore = new CustomerContactList(database);
    listGrid.setRowCount(contactStore.count());
    if (contactStore.count() > 0) {
      // Scrolling to the last row is deferred with invokeLater so it runs after initialize has
      // returned; with 5 contacts it shows row 4.
      SwtUtils.invokeLater(new Runnable() {

        public void run() {
          listGrid.showRow(contactStore.count() - 1);
        }
      });
    }
    updateButtons();
  }

  // //////////////////////////////////////////////////////////////////
  //
  // イベント
  //
  // ////////////////////////////////////////////////////////////////////

  /**
   * 顧客選択。
   *
   * @param event customer
   */
  @MethodAnnotation
  public void customerSelection(CustomerSelectPanel2.CustomerChange event) {
    // Changing the customer replaces the list contents, so the row count must be reset right away
    // or the grid would ask for rows the list no longer has.
    contactStore.setCustomer(event.customer);
    listGrid.setRowCount(contactStore.count());
  }

  /**
   * 行選択時。
   *
   * @param event event
   */
  @MethodAnnotation
  public void contactSelection(GridEvents.GridSelectionEvent event) {
    // ボタンの有効無効切り替え
    updateButtons();
  }

  /**
   * 新規作成時。
   *
   * @param event
   */
  @MethodAnnotation
  public void newContact(SelectionEvent event) {

    // 編集ウィンドウを開く
    CustomerContact record
    = (new IndivContactEditPanel.IndivContactEditWindow(getShell())).open(database, new Pair<CustomerContact, Customer>(null, customerPanel.getCustomer()));
    // On a null result nothing is added and the selection is left unchanged.
    if (record == null)
      return;

    // 新規作成を追加
    int row = contactStore.addContact(record);

    // 行数変更
    listGrid.setRowCount(contactStore.count());

    // 選択設定
    listGrid.setSelection(row, 0);
  }

  /**
   * 編集時。
   *
   * @param event event
   */
  @MethodAnnotation
  public void editContact(SelectionEvent event) {
    // With multi-select on, only the row reported by getSelectedRow is edited, and nothing happens
    // when no row is selected.
    int row = listGrid.getSelectedRow();
    if (row < 0)
      return;

    // インスタンス取得
    CustomerContact record = contactStore.getContact(row);

    // ロック取得
    Object lock = record.tryLock(null);
    // A non-null value from tryLock means another terminal holds the record; that value is
    // appended to the notice, and the editor is not opened.
    if (lock != null) {
      SwtUtils.showNotice(getShell(), "他端末にてロックされています：" + lock);
      return;
    }

    // 編集ウィンドウを開く
    record = (new IndivContactEditPanel.IndivContactEditWindow(getShell())).open(database, new Pair<CustomerContact, Customer>(record, customerPanel.getCustomer()));
    if (record == null)
      return;

    // The edit does not change the number of rows, so only this row is redrawn to show the new
    // values.
    listGrid.redrawRow(row);
  }

  /**
   * 削除時。
   *
   * @param event
   */
  @MethodAnnotation
  public void deleteContact(SelectionEvent event) {
    // Deletes only the row reported by getSelectedRow, after the same lock check and a
    // confirmation.
    int row = listGrid.getSelectedRow();
    if (row < 0)
      return;

    // インスタンス取得
    CustomerContact record = contactStore.getContact(row);

    // ロック取得
    Object lock = record.tryLock(null);
    if (lock != null) {
      SwtUtils.showNotice(getShell(), "他端末にてロックされています：" + lock);
      return;
    }

    // 本当によいか
    boolean yes = SwtUtils.askRetry(getShell(), "このコンタクト履歴を削除してよいですか？");
    if (!yes) {
      return;
    }

    // 削除実行
    try {
      // removeContact returns the row to select after removal, which is then used below; on
      // DbException the notice is shown and the row count and selection are left as they were.
      row = contactStore.removeContact(row);
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "削除できません：" + ex.getMessage());
      return;
    }

    // 行数変更
    listGrid.setRowCount(contactStore.count());

    // 選択設定
    listGrid.setSelection(row, 0);
  }
}
