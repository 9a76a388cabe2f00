/*
 * Grid column giving each payment-allocation row's date: the receiving's remittance date when set,
 * otherwise the date of the allocation's trace.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.orm.b.ColumnBase;
import com.cm55.gs.orm.b.RecordAccess;

final class PaymentDateColumn extends ColumnBase {

  final CustomerTradePanels.PaymentAllocationPanel owner;

  PaymentDateColumn(CustomerTradePanels.PaymentAllocationPanel owner, String title, RecordAccess records) {
    super(title, records);
    this.owner = owner;
  }

  @Override
  public String getText(int row) {
    // Reads the row from the owner panel's allocStore records rather than through the records
    // passed to the constructor.
    PayAllocation alloc = owner.allocStore.records.getRecordAt(row);
    CustomerReceiving rec = alloc.getReceiving();
    if (rec.crc_remit_date != null) return rec.crc_remit_date.toString();
    return alloc.getTrace().trc_date.toString();
  }
}
