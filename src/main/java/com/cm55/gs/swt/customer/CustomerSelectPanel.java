/*
 * Search panel for choosing a customer; createDialog supplies a CustomerSearchFrame opened over
 * the given parent control.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.swt.SearchPanel;

import org.eclipse.swt.widgets.Control;

public class CustomerSelectPanel extends SearchPanel<CustomerSearch.CustomerSearchFrame> {

  public CustomerSelectPanel() {
  }

  public CustomerSelectPanel(String label) {
    super(label);
  }

  @Override
  protected CustomerSearch.CustomerSearchFrame createDialog(Control parentControl) {
    return new CustomerSearch.CustomerSearchFrame(parentControl);
  }

}
