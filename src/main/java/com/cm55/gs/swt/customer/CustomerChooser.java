/*
 * Gives RecordSelectDialog a customer-specific description: a chosen Customer is described as its
 * code and name, joined by a full-width colon.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.lock.RecordPanel.RecordSelectDialog;

import org.eclipse.swt.widgets.Control;

public class CustomerChooser extends RecordSelectDialog<Customer> {
  protected CustomerChooser(Control parentControl, String title, RecordPanel<Customer> recordPanel) {
    super(parentControl, title, Customer.class, recordPanel);
  }

  @Override
  protected String describeRecord(Customer msg) {
    return msg.cst_code+"："+msg.getName();
  }
}
