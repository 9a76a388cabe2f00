/*
 * Declares what a customer-facing display must do: show running totals, single items, change,
 * payments, quantities and subtotals, place a cursor, show digit counts, clear itself and close.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;

/**
 * カスタマーディプレイ
 */
public interface CustomerDisplay {

  /**
   * トータルを表示する。<br/>
   * 実際の表示対象となる現在の累計を表示する。
   * @param total 累計
   */
  void showTotal(GsMoney total);

  /**
   * Receives the running total together with the goods, its quantity and a price in one call.
   */
  void showItem(GsMoney total, Goods goods, GsQuantity howmuch, GsPrice gsPrice);

  void showChange(GsMoney change, GsPrice maxTotal);

  void showPayment(GsMoney total, String label, String amount, GsPrice maxTotal);

  /**
   * 数量を表示する。
   */
  void showQuantity(GsMoney money, int count, GsPrice max);
  
  void setCursor(int cursorLine,int topLine);
  void showSubtotal(GsMoney money, GsPrice limit);
  
  void showDigits(int digits, int digCount, int numCount);
  void showNumber(int digits, int digCount, int numCount);

  void clear();
  
  void close();
}
