/*
 * The customer clip window, created through a FrameFactory held in instanceHolder and reached by
 * getInstance; loadRecords turns its selected ids into Customer records.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.dialog.frame.FrameFactory;
import com.cm55.util.ArrayUtil;

/**
 * 顧客のクリップフレーム
 */
public class CustomerClipFrame extends RecordClipFrame<Customer, CustomerClipPanel> {

  /**
   * Private, so frames are created only through instanceHolder.
   */
  private CustomerClipFrame() {
    super("顧客クリップ", Icons.goodsIcon, new CustomerClipPanel());
  }

  static FrameFactory<CustomerClipFrame> instanceHolder = new FrameFactory<CustomerClipFrame>() {
    @Override
    protected CustomerClipFrame create() {
      return new CustomerClipFrame();
    }
  };

  static public CustomerClipFrame getInstance() {
    return instanceHolder.getOrCreate();
  }

  @Override
  public Customer[] loadRecords(Session session) {
    // A null id array gives an empty result without querying the store.
    Long[] ids = requireSelectedIds();
    if (ids == null) return new Customer[0];
    Customer.CustomerStore store = session.getStore(Customer.class);
    return ArrayUtil.compact(store.selectByIds(null, ids));
  }
}
