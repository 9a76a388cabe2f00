/*
 * Holds a yen amount whose value always passes through roundHalf. The BigDecimal, Number, double,
 * String and GsValue constructors round it, and create does too, so inherited arithmetic results
 * are whole yen. For example, new GsMoney(10).divide(3) gives 3.333333 and then 3.
 */
package com.cm55.gs.db.value;

import java.math.BigDecimal;

/**
 * 金額。円単位の整数値。
 * 作成時・演算時の端数は四捨五入する。ちょうど半分は正の方向に丸める（Math.roundと同じ）。
 */
public class GsMoney extends GsValue<GsMoney> {

  private static final long serialVersionUID = 1L;

  public static final GsMoney ZERO = new GsMoney(0L);

  public GsMoney(BigDecimal value) { super(toMoney(value)); }
  public GsMoney(Number value) { super(toMoney(toDecimal(value))); }
  public GsMoney(double value) { super(toMoney(toDecimal(value))); }
  /**
   * Whole numbers need no rounding, so the long and int constructors skip toMoney.
   */
  public GsMoney(long value) { super(BigDecimal.valueOf(value)); }
  public GsMoney(int value) { super(BigDecimal.valueOf(value)); }
  public GsMoney(String value) { super(toMoney(toDecimal(value))); }
  public GsMoney(GsValue<?> value) { super(toMoney(toDecimal(value))); }

  private static BigDecimal toMoney(BigDecimal d) {
    // A null BigDecimal becomes zero; otherwise 2.5 gives 3 and -2.5 gives -2.
    return d == null ? BigDecimal.ZERO : roundHalf(d);
  }

  @Override
  protected GsMoney create(BigDecimal value) { return new GsMoney(value); }

  /** 値を得る */
  public Double getValue() { return Double.valueOf(value.doubleValue()); }

  @Override
  public Number getRawValue() { return Long.valueOf(value.longValue()); }

  /** 円単位の金額なので端数処理しても同じ値 */
  public GsMoney round() { return this; }

  /** 価格として得る */
  public GsPrice toPrice() { return new GsPrice(value); }

  /** 金額として得る */
  public int getAmount() { return value.intValue(); }

  public GsMoney addMoney(GsValue<?> money) { return add(money); }

  /** ポイント数として見たとき、期限付きの残高を増減させるか（ゼロ以外） */
  public boolean isExpirable() { return isNonZero(); }

  /** 割引額を差し引いた金額 */
  public GsMoney applyDiscount(GsValue<?> discount) {
    // A null discount leaves the amount unchanged, the same as subtract with null.
    return discount == null ? this : subtract(discount);
  }

  @Override public String toString() { return format("#,##0"); }
}
