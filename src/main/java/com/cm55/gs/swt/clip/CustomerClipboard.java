/*
 * Static entry point to the customer clip window shared through CustomerClipFrame.instanceHolder.
 * Reading returns the selected customers of a live frame, or opens the frame and returns an empty
 * array when none is open. Writing opens the frame and adds customer ids to it. The other methods
 * are aliases for these two paths.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;

/**
 * 顧客クリップ（{@link CustomerClipFrame}）への出し入れ。入れる時はクリップを開いて加え、取り出す時は開いている
 * クリップで選ばれている顧客を返す。
 */
public class CustomerClipboard {

  private static final CustomerClipboard instance = new CustomerClipboard();

  public static CustomerClipboard getInstance() {
    return instance;
  }

  /** クリップを開く */
  public static CustomerClipFrame open() {
    return CustomerClipFrame.instanceHolder.show();
  }

  /** 開いているクリップで選ばれている顧客。クリップが開いていなければ開いて空を返す */
  public static Customer[] getSelectedCustomers(Session session) {
    // A frame that was created and then disposed counts as closed.
    CustomerClipFrame frame = CustomerClipFrame.instanceHolder.get();
    if (frame == null || frame.isDisposed()) {
      // The clip is opened for the user to pick from, but this call still returns an empty array;
      // a later call can read the choice.
      open();
      return new Customer[0];
    }
    return frame.loadRecords(session);
  }

  public static Customer[] getCustomers(Session session) {
    return getSelectedCustomers(session);
  }

  public static Long[] readCustomerIds(Session session) {
    // Maps each selected customer to its f_id, keeping the order.
    return new ArrayConverter<Customer, Long>(Long.class) {
      @Override
      public Long convert(Customer c) {
        return c.f_id;
      }
    }.convertToArray(getSelectedCustomers(session));
  }

  public Customer[] readCustomers(Session session) {
    return getSelectedCustomers(session);
  }

  /** 顧客をクリップに加える。クリップは開く */
  public void addToClip(Session session, Long[] customerIds) {
    // show returns the opened or existing frame, and the ids are added to it.
    open().addRecords(session, customerIds);
  }

  public void add(Session session, Long[] customerIds) {
    addToClip(session, customerIds);
  }

  public void writeCustomerIds(Session session, Long[] customerIds) {
    addToClip(session, customerIds);
  }
}
