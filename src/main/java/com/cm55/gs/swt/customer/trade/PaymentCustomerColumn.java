/*
 * Grid column showing the name of the customer linked to each payment-allocation row, or an empty
 * string when that row has no customer info.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerInfoTable;

final class PaymentCustomerColumn extends CustomerInfoTable.CustomerInfoColumnBase {

  final CustomerTradePanels.PaymentAllocationPanel owner;

  PaymentCustomerColumn(CustomerTradePanels.PaymentAllocationPanel owner, CustomerInfoTable table, String title) {
    // The qualified super call creates the inner column base with table as its enclosing instance.
    table.super(title);
    this.owner = owner;
  }

  @Override
  public String getText(int row) {
    CustomerInfo info = getInfo(row);
    if (info == null) return "";
    return info.name;
  }
}
