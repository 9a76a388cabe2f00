/*
 * Shared settings for rounding in customer trades, stored as a Preference bean and read through
 * load. Both rounding modes are kept as TaxType ordinals in int fields and converted back by the
 * getters. applyDiscount subtracts a rounded percentage from a price. applyConsumptionTax loads
 * these settings to choose the rounding for tax added on a given date.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tax.TaxType;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.EDate;

import java.io.Serializable;

/**
 * 顧客商取引網共通設定。
 * 端数処理をどうするかなど顧客との商品売買に関する共通設定
 *
 */
@Bean
public class GsCustTradeSetting implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 割引率端数処理 */
  public int discountRateRound = TaxType.ROUND.ordinal();

  /** 消費税端数処理 */
  public int taxRound = TaxType.ROUND.ordinal();

  /**
   * 割引率を適用。
   * @param price   元値段
   * @param rate 割引率（%）。
   * @return 割引後値段
   */
  public GsPrice applyDiscount(GsPrice price, int rate) {

    // 値段がマイナスのときは符号を反転して後に修正
    final boolean isNegative;
    // The calculation works on the absolute value and restores the sign at the end, e.g. -1000 at
    // 10% becomes 1000, then 900, then -900.
    if (price.isNegative()) {
      price = price.negate();
      isNegative = true;
    } else {
      isNegative = false;
    }

    // 計算実行
    GsPrice discPrice = price.multiply(rate/100.0);

    // Only ordinals 0, 1 and 2 select a rounding; any other value leaves the discount unrounded,
    // and which TaxType each number means depends on the enum's order.
    switch (discountRateRound) {
    case 0:discPrice = discPrice.truncate();break;
    case 1:discPrice = discPrice.roundUp();break;
    case 2:discPrice = discPrice.round();break;
    }
    // The rounded discount amount is subtracted from the price, e.g. 1000 at 15% gives 1000 - 150
    // = 850.
    GsPrice result = price.subtract(discPrice);
    if (isNegative) result = result.negate();
    return result;
  }

  public void setDiscountRateRound(TaxType type) {
    discountRateRound = type.ordinal();
  }

  public TaxType getDiscountRateRound() {
    // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException; getTaxRound
    // behaves the same way.
    return TaxType.values()[discountRateRound];
  }

  public void setTaxRound(TaxType type) {
    taxRound = type.ordinal();
  }

  public TaxType getTaxRound() {
    return TaxType.values()[taxRound];
  }

  public static GsCustTradeSetting load(Session session) {
    Preference.PreferenceStore store = session.getStore(Preference.class);
    return store.getOrCreateInstance(GsCustTradeSetting.class, true);
  }

  /**
   * 金額に消費税を適用する。
   *
   * @param totalPrice 商品の合計単価
   * @return 消費税を適用した商品の合計単価
   */
  public static GsPrice applyConsumptionTax(Session session, EDate date, GsPrice totalPrice) {
    // The settings are reloaded from the session on each call, so tax rounding follows the
    // preference that is currently stored.
    GsConsumptionTax consumptionTax = GsConsumptionTax.forSession(session);
    GsCustTradeSetting setting = load(session);
    return consumptionTax.addTaxRounded(date, totalPrice, setting.getTaxRound()).toPrice();
  }

}
