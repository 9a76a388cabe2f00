/*
 * Checks the amount rules of a sale line and a trade's receivable balance on objects held in
 * memory, with no database.
 */
package com.cm55.gs.bl.billing;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;

/**
 * 販売の明細金額と、売掛残高の規則。
 */
public class SaleRulesTest {

  private static CustomerTradeGoods line(int list, int sales, int quantity) {
    CustomerTradeGoods goods = new CustomerTradeGoods();
    goods.ctg_list_price = new GsPrice(list);
    goods.ctg_sales_price = new GsPrice(sales);
    goods.ctg_real_price = new GsPrice(sales);
    goods.ctg_quantity = new GsQuantity(quantity);
    return goods;
  }

  /** 明細の定価合計・販売合計・値引額と、値引の表示（割引率が値引額に優先する） */
  @Test
  public void saleLineTotalsAndDiscount() {
    CustomerTradeGoods goods = line(1080, 980, 3);
    goods.ctg_discount_price = new GsPrice(100);
    // 1080 × 3 = 3240 and 980 × 3 = 2940.
    assertEquals(0, goods.getListPriceTotal().compareTo(new GsPrice(3240)));
    assertEquals(0, goods.getSalesPriceTotal().compareTo(new GsPrice(2940)));
    // The discount amount is the stored 100, not the 300 gap between the two totals.
    assertEquals(0, goods.getDiscountAmount().compareTo(new GsPrice(100)));
    assertEquals("100円", goods.getDiscountLabel());

    // Setting a rate switches the label to the percentage even though the amount is still set.
    goods.ctg_discount_rate = 10;
    assertEquals("10％", goods.getDiscountLabel());

    // 端数のある単価は数量を掛けてから丸める: 99.5×3 = 298.5 → 299
    CustomerTradeGoods fraction = line(100, 0, 3);
    fraction.ctg_sales_price = new GsPrice(99.5);
    assertEquals(0, fraction.getSalesPriceTotal().compareTo(new GsPrice(299)));
  }

  /** 売掛残高＝販売額−返品額−入金額。10円未満の残りはゼロとみなす */
  @Test
  public void receivableBalance() {
    CustomerTrade trade = new CustomerTrade();
    trade.ctd_sales_price = new GsMoney(1000);
    trade.ctd_received_amount = new GsMoney(300);
    // 1000 − 500 returned − 300 received = 200. With no return, 1000 − 300 = 700.
    assertEquals(new GsMoney(200), trade.getReceivableMoneyIfReturning(new GsPrice(500)));
    assertEquals(new GsMoney(700), trade.getReceivableMoneyIfReturning(GsPrice.ZERO));

    trade.ctd_returned_amount = new GsPrice(200);
    trade.ctd_received_amount = new GsMoney(795);
    // 1000 - 200 - 795 = 5 は10未満なのでゼロ
    assertEquals(GsMoney.ZERO, trade.getReceivableMoneyIfReturning(GsPrice.ZERO));
    // 返品が残高を超えてもマイナスにはならない
    trade.ctd_received_amount = new GsMoney(0);
    // 1000 − 200 − 0 − 900 = −100, which becomes zero.
    assertEquals(GsMoney.ZERO, trade.getReceivableMoneyIfReturning(new GsPrice(900)));
  }
}
