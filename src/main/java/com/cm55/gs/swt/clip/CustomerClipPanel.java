/*
 * The customer form of RecordClipPanel. It adds the time, code and name columns, builds a slot
 * with the code and name for a customer id, fetches customers by id ahead of time, and on slot
 * selection announces the customer through the store's change notice.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.clip.CustomerClip;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;

/**
 * 顧客クリップパネル。顧客クリップの表示、選択、削除が可能。
 */
public class CustomerClipPanel extends RecordClipPanel<Customer, CustomerClip.Slot> {

  public CustomerClipPanel() {
    super(CustomerClip.class);
  }

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/system/Clip.html#Customer");
  }

  @Override
  protected void initView() {
    super.initView();
    // The columns are added after the base class has set up its view.
    recordTable
      .addColumn("時刻", 50, 0)
      .addColumn("コード", 70, 2)
      .addColumn("名称", 300, 0)
      ;
  }

  /** 選ばれた顧客を、顧客の選択として知らせる */
  @Override
  protected void onSlotSelected(CustomerClip.Slot slot) {
    // A slot whose customer no longer exists is ignored.
    Customer.CustomerStore store = session.getStore(Customer.class);
    Customer customer = store.findById(slot.id);
    if (customer != null) store.fireChangedRecord(this, customer);
  }

  @Override
  protected void cacheRecords(Session session, Long[] recordIds) {
    Customer.CustomerStore store = session.getStore(Customer.class);
    // The result is discarded, so only the call's effect on the store matters here: all ids are
    // fetched in one query before the slots are loaded one by one.
    store.selectByIds(null, recordIds);
  }

  @Override
  protected CustomerClip.Slot loadSlot(Session session, Long id) {
    Customer.CustomerStore store = session.getStore(Customer.class);
    Customer customer = store.findById(id);
    // 無いものは加えない
    if (customer == null) return null;
    // The code and name are copied into the slot when it is loaded, so showing the slot needs no
    // further lookup.
    CustomerClip.Slot slot = new CustomerClip.Slot(id);
    slot.code = customer.cst_code;
    slot.name = customer.getName();
    return slot;
  }
}
