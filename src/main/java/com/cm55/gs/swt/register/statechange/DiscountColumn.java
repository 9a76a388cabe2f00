/*
 * Shows a row's discount as a yen amount, as a percentage, or blank when there is none, for both
 * goods rows and subtotal rows.
 */
package com.cm55.gs.swt.register.statechange;

import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.value.GsPrice;

final class DiscountColumn extends StateChangePanel.GoodsColumn {

  DiscountColumn(final StateChangePanel panel, final String _title, final String sample) {
    panel.super(_title, sample);
  }

  @Override
  public String getCellText(final int row) {
    GsPrice discount_price = GsPrice.ZERO;
    int discount_rate = 0;
    if (isGoodsRow(row)) {
      final CustomerTradeGoods tradeGoods = tradeGoodsAt(row);
      discount_rate = tradeGoods.ctg_discount_rate;
      discount_price = tradeGoods.ctg_discount_price;
    } else {
      final CustomerTradeGroup tradeGroup = recordAt(row);
      discount_rate = tradeGroup.ctp_discount_rate;
      // A group with a nonzero rate keeps the amount at zero, so its rate is shown; only a
      // zero-rate group shows its money discount.
      if (discount_rate == 0) {
        discount_price = tradeGroup.getMoneyDiscounted().toPrice();
      }
    }

    // A nonzero amount wins over the rate: amount 50 with rate 10 shows "50円", while amount 0 with
    // rate 10 shows "10％".
    if (discount_price.isNonZero()) {
      return discount_price.toString() + "円";
    }
    if (discount_rate > 0) {
      return discount_rate + "％";
    }

    return "";
  }

  @Override
  public int getAlignment(final int row) {
    return 2;
  }
}
