/*
 * Amount column. Goods rows show sales price times quantity, for example 300 × 2 gives 600.
 * Subtotal rows show the group's after-discount amount. Every row is trailing-aligned.
 */
package com.cm55.gs.swt.register.statechange;

import com.cm55.gs.db.customer.CustomerTradeGoods;

import org.eclipse.swt.SWT;

final class AmountColumn extends StateChangePanel.GoodsColumn {
  AmountColumn(final StateChangePanel panel, final String _title, final String sample) {
    // GoodsColumn is an inner class of StateChangePanel, so its constructor needs the panel as
    // enclosing instance.
    panel.super(_title, sample);
  }

  @Override
  public String getCellText(final int row) {
    if (isGoodsRow(row)) {
      final CustomerTradeGoods tradeGoods = tradeGoodsAt(row);
      return tradeGoods.ctg_sales_price.multiply(
      tradeGoods.ctg_quantity).toString();
    }
    return recordAt(row).getAfterDiscount().toString();
  }

  @Override
  public int getAlignment(final int row) {
    return SWT.TRAIL;
  }
}
