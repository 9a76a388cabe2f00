/*
 * Grid column whose text for each row is the trade handler's trade date string, a full-width
 * space, then the customer name.
 */
package com.cm55.gs.swt.register.column;

import com.cm55.gs.bl.billing.CreditAllocation;

final class TradeDateCustomerColumn extends ReceivePanel.GridColumn {
  TradeDateCustomerColumn(ReceivePanel panel, String title, String sample) {
    panel.super(title, sample);
    this.panel = panel;
  }
  @Override
  public String getCellText(int row) {
    CreditAllocation.TradeHandler slv =  panel.saleList.getHandler(row);
    return slv.getTradeDate().toString()+"　"+slv.getCustomerName();
  }
  final ReceivePanel panel;  
}
