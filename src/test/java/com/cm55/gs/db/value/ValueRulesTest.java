/*
 * Unit tests, with no database, of the value types and the rules built on them: rounding prices
 * into money, division, consumption tax by date, bargain discounts, and the counting day that
 * starts or ends at a set time of day. Each assertion pins a worked number.
 */
package com.cm55.gs.db.value;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.cm55.gs.DateConstants;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tax.TaxType;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

/**
 * 価格・数量・金額の規則と、それに基づく消費税・集計日の規則。
 */
public class ValueRulesTest {

  /** 単価×数量は端数を保ち、金額への端数処理はMath.roundと同じく半分を正の方向へ丸める */
  @Test
  public void priceTimesQuantityAndRounding() {
    // 99.5 × 3 = 298.5; the fraction is kept until the price becomes money.
    GsPrice line = new GsPrice(99.5).multiply(new GsQuantity(3));
    assertEquals(0, line.getDecimal().compareTo(new java.math.BigDecimal("298.5")));
    // toMoney rounds 298.5 up to 299, floor gives 298 and ceil 299.
    assertEquals(new GsMoney(299), line.toMoney());
    assertEquals(new GsMoney(298), line.floor());
    assertEquals(new GsMoney(299), line.ceil());
    // A half rounds toward positive, so -2.5 becomes -2 while -2.6 becomes -3.
    assertEquals(new GsMoney(-2), new GsPrice(-2.5).toMoney());
    assertEquals(new GsMoney(-3), new GsPrice(-2.6).toMoney());
    // 金額の作成時も同じ端数処理。1000の15%引きは850
    assertEquals(new GsMoney(850), new GsMoney(1000 * 85 / 100d));
    assertEquals(new GsMoney(3), new GsMoney(2.5));
    // 金額同士の演算は金額のまま
    assertEquals(new GsMoney(1200), new GsMoney(1000).add(new GsMoney(200)));
    assertFalse(new GsMoney(10).hasDecimals());
  }

  /** 除算は端数を保ち、ゼロで割ると（数量ゼロの平均単価など）ゼロになる */
  @Test
  public void divisionKeepsFractionsAndZeroDivisorGivesZero() {
    // 1600 / 16 = 100.
    assertTrue(new GsPrice(1600).divide(new GsQuantity(16)).isSame(new GsPrice(100)));
    assertTrue(new GsPrice(1000).divide(3).hasFraction());
    // Dividing by a zero quantity gives zero, not an error.
    assertTrue(new GsPrice(500).divide(GsQuantity.ZERO).isZero());
    // 300 / 1200 = 0.25.
    assertEquals(0.25, new GsPrice(300).ratio(new GsPrice(1200)), 1e-9);
    // 7 clamped into 0..5 gives 5.
    assertEquals(new GsQuantity(5), new GsQuantity(7).clamp(GsQuantity.ZERO, new GsQuantity(5)));
  }

  /** 消費税：税込額の端数処理は税額ではなく税込額に対して行う。内税の抽出 */
  @Test
  public void consumptionTax() {
    GsConsumptionTax tax = new GsConsumptionTax();
    // dates and rates run in parallel: 8% from the earliest date, 10% from 2019-10-01, so
    // September 30 falls under 8%.
    tax.dates = new EDate[] { DateConstants.MIN_DATE, new EDate(2019, 10, 1) };
    tax.rates = new int[] { 8, 10 };
    EDate day = new EDate(2019, 9, 30);
    // 999 × 1.08 = 1078.92, which FLOOR takes to 1078 and ROUND and CEIL to 1079.
    assertTrue(tax.addTax(day, new GsPrice(999)).isSame(new GsPrice(1078.92)));
    assertEquals(new GsMoney(1078), tax.addTaxRounded(day, new GsPrice(999), TaxType.FLOOR));
    assertEquals(new GsMoney(1079), tax.addTaxRounded(day, new GsPrice(999), TaxType.ROUND));
    assertEquals(new GsMoney(1079), tax.addTaxRounded(day, new GsPrice(999), TaxType.CEIL));
    // 1080 including 8% holds 1080 × 8 / 108 = 80 of tax, leaving 1000.
    assertTrue(tax.extractTax(day, new GsPrice(1080)).isSame(new GsPrice(80)));
    assertTrue(tax.excludeTax(day, new GsPrice(1080)).isSame(new GsPrice(1000)));
    // 適用日以降は新しい税率
    assertTrue(tax.addTax(new EDate(2019, 10, 1), new GsPrice(1000)).isSame(new GsPrice(1100)));

    // 割引率の端数処理：1000の15%引き、端数切捨て
    GsCustTradeSetting setting = new GsCustTradeSetting();
    setting.setDiscountRateRound(TaxType.FLOOR);
    assertTrue(setting.applyDiscount(new GsPrice(999), 15).isSame(new GsPrice(850)));
  }

  /** 特売：特価・値引・割引率は単位数に応じて割引後の価格を決め、適用日時の外では割引しない */
  @Test
  public void bargainDiscounts() {
    BargainData data = new BargainData();
    // The bargain runs from 2026-03-01 to 2026-03-31, between 10:00 and 12:00.
    data.dateTimeSelection.dateSelectionArray.add(
        new com.cm55.gs.db.tspan.DateSelection(new DateSpan(new EDate(2026, 3, 1), new EDate(2026, 3, 31))));
    data.dateTimeSelection.timeSpans.add(new ETime[] { new ETime(10, 0, 0), new ETime(12, 0, 0) });
    BargainData.RealGoods goods = new BargainData.RealGoods(1L);
    data.addGoods(goods);
    ETimestamp in = new ETimestamp(new EDate(2026, 3, 10), new ETime(11, 0, 0));
    // 12:00 ends the time span and counts as outside it, as the undiscounted result shows.
    ETimestamp late = new ETimestamp(new EDate(2026, 3, 10), new ETime(12, 0, 0));

    goods.discountType = BargainData.DiscountType.PRICE;
    goods.discountValue = 250;
    // PRICE sets a price per unit: 3 × 250 = 750 instead of 900.
    assertTrue(goods.getDiscountedPrice(3, new GsPrice(900), in).isSame(new GsPrice(750)));
    assertTrue(goods.getDiscountedPrice(3, new GsPrice(900), late).isSame(new GsPrice(900)));
    goods.discountType = BargainData.DiscountType.AMOUNT;
    goods.discountValue = 30;
    // AMOUNT takes the value off each unit: 900 − 3 × 30 = 810.
    assertTrue(goods.getDiscountedPrice(3, new GsPrice(900), in).isSame(new GsPrice(810)));
    goods.discountType = BargainData.DiscountType.RATE;
    goods.discountValue = 15;
    // RATE takes the percentage off the whole price: 999 × 0.85 = 849.15.
    assertTrue(goods.getDiscountedPrice(2, new GsPrice(999), in).isSame(new GsPrice(849.15)));

    BargainData.SetGoods set = new BargainData.SetGoods();
    set.addMember(new BargainData.AssemblyMember(5L, 2));
    set.addMember(new BargainData.AssemblyMember(6L, 1));
    data.addGoods(set);
    // Members keep the order they were added in; the first has item count 2.
    assertEquals(1, set.indexOf(6L));
    assertEquals(2, set.getEntry(0).itemCount);
  }

  /** 集計日：区切り時刻から一日が始まる場合と、区切り時刻までを一日とする場合 */
  @Test
  public void countingDay() {
    CountingDay cd = new CountingDay();
    cd.time = new ETime(5, 0, 0);
    cd.start = true;
    EDate d = new EDate(2026, 3, 10);
    // With start true the counting day begins at 05:00, so 04:59 on the 10th belongs to the 9th
    // and 05:00 to the 10th.
    assertEquals(d.addDays(-1), cd.toCountingDate(d, new ETime(4, 59, 0)));
    assertEquals(d, cd.toCountingDate(d, new ETime(5, 0, 0)));
    // One calendar day touches two counting days, the one before its 05:00 and the one after.
    assertArrayEquals(new EDate[] { d.addDays(-1), d }, cd.getCountingDates(d));
    List<Object> params = new ArrayList<>();
    String where = cd.buildCondition(d, "trc_date", "trc_time", params);
    // The 10th's counting day runs from 05:00 on the 10th to before 05:00 on the 11th; values go
    // into params in placeholder order.
    assertEquals("((trc_date=? and trc_time>=?) or (trc_date=? and trc_time<?))", where);
    assertEquals(List.of(d, cd.time, d.addDays(1), cd.time), params);

    cd.start = false;
    // With start false the day ends at 05:00, so 05:00 on the 10th already counts for the 11th.
    assertEquals(d.addDays(1), cd.toCountingDate(d, new ETime(5, 0, 0)));
    assertArrayEquals(new EDate[] { d, d.addDays(1) }, cd.getCountingDates(d));

    cd.time = new ETime(0, 0, 0);
    // At 00:00 the calendar day and the counting day coincide, leaving one date.
    assertArrayEquals(new EDate[] { d }, cd.getCountingDates(d));

    // 期間の条件は値をパラメータで渡す
    params.clear();
    // Both bounds go into params; the span counts both ends, giving 7 days.
    assertEquals(" between ? and ?", new DateSpan(d, d.addDays(6)).toSqlPredicate(params));
    assertEquals(2, params.size());
    assertEquals(7, new DateSpan(d, d.addDays(6)).getDays());
  }
}
