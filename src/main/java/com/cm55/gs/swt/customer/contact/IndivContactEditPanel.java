/*
 * Edits one individual customer contact inside an IndivContactEditWindow dialog. The dialog passes
 * its input, a Pair of an existing record or null plus a customer, to load. load fills the number
 * label, customer, contact kind and memo; for a new record it reserves the next number from the
 * store. The dialog's output comes from save. save checks that a customer and a kind are chosen,
 * builds the record on first save with the terminal's trace and the reserved number, copies in the
 * field values and writes the record. save returns null whenever it stops, so callers treat null
 * as nothing saved, and load must run before save because save relies on record and number.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.customer.CustomerSelectPanel2;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DefaultSizeItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * 個別コンタクト編集パネル。
 *
 *
 */
public class IndivContactEditPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(IndivContactEditPanel.class);

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/customer/IndivContact.html");
  }

  /**
   * 個別コンタクト編集ダイアログ。
   *
   */
  public static class IndivContactEditWindow extends InputResultDialog<IndivContactEditPanel,
      Pair<CustomerContact, Customer>, CustomerContact> {

    public IndivContactEditWindow(Control parentControl) {
      super(parentControl, "個別コンタクト", new IndivContactEditPanel());
    }

    @Override
    protected void setInput(Pair<CustomerContact, Customer> in) {
      // The input pair goes to load before the dialog is used, setting record and number.
      panel.load(in);
    }

    @Override
    protected CustomerContact getOutput() {
      // A null from save is passed on as the dialog's output.
      return panel.save();
    }
  }

  /**
   * Null while a new contact has not yet been built in save; otherwise the record being edited.
   */
  private CustomerContact record;

  /**
   * The number shown in numberLabel; for a new record it is written into cct_number when the
   * record is built.
   */
  private int number;

  @FieldMarker
  public Label2 numberLabel;

  private CustomerSelectPanel2 customerPanel;

  private ContactKindSelector kindSelector;

  @FieldMarker
  public DefaultSizeItem memoArea;

  public IndivContactEditPanel() {

    addSubPanel(customerPanel = new CustomerSelectPanel2(null));
    addSubPanel(kindSelector = new ContactKindSelector(false));

    // Puts number, customer and kind side by side with weights 20, 40 and 40, above the memo area.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
        new WeightedColumnGroup(new Item2[] {
            new TextItem(null, "番号", new NamedLabel("numberLabel", "")),
            new TextItem(null, "顧客", customerPanel.getItem()),
            kindSelector.getItem() },
            new int[] { 20, 40, 40 }),
        new TextItem(null, "メモ", new Bind("memoArea", DefaultSizeItem.class)),
        null));
  }

  @Override
  protected void initialize() {
    numberLabel.setAlignment(SWT.RIGHT);
  }

  /**
   * 初期値を設定する。
   *
   * @param in 個別コンタクトと顧客
   */
  public void load(Pair<CustomerContact, Customer> in) {

    record = in.first;
    if (record != null) {
      // These asserts state what an individual contact must hold: no contact set id, a customer, a
      // kind and a non-zero number; they are only checked when assertions are enabled.
      assert (record.cct_contact_set_id == null);
      assert (record.cct_customer_id != null);
      assert (record.cct_contact_kind_id != null);
      assert (record.cct_number != null && record.cct_number != 0);

      customerPanel.setCustomer(record.getCustomer());
      kindSelector.select(record.getContactKind());

      memoArea.setText(record.cct_memo);

      number = record.cct_number;
    } else {
      CustomerContact.CustomerContactStore store
      = database.getStore(CustomerContact.class);
      // in.second is the caller's current customer and may be null; save then refuses to continue
      // until one is chosen.
      customerPanel.setCustomer(in.second);
      // For a new record the shown number comes from store.nextNumber() and is written on save.
      number = store.nextNumber();
    }

    // Both paths set number, so the label always shows either the stored number or the reserved
    // one.
    numberLabel.setText("" + number);
  }

  /**
   * 保存する。
   *
   * @return 保存された個別コンタクト
   */
  public CustomerContact save() {

    // Each failed check shows a notice and returns null without writing anything.
    if (customerPanel.getCustomer() == null) {
      SwtUtils.showNotice(getShell(), "顧客を指定してください");
      return null;
    }

    if (kindSelector.getSelected() == null) {
      SwtUtils.showNotice(getShell(), "顧客コンタクト区分を指定してください");
      return null;
    }

    // The record is created only when load received null, so a new contact gets its trace and
    // number once, while an existing record keeps its own.
    if (record == null) {
      Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), database);
      CustomerContact.CustomerContactStore store
      = database.getStore(CustomerContact.class);
      record = store.newRecord();
      record.cct_trace_id = trace.f_id;
      record.cct_number = number;
    }

    // The customer, kind and memo are copied into the record on every save, for new and existing
    // records alike.
    record.cct_customer_id = customerPanel.getCustomer().f_id;
    record.cct_contact_kind_id = kindSelector.getSelected().f_id;
    record.cct_memo = memoArea.getText();

    try {
      // On DbException the error message is shown and null is returned, so the dialog gives no
      // record.
      record.write(null);
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "エラーが発生しました：" + ex.getMessage());
      return null;
    }

    return record;
  }

}
