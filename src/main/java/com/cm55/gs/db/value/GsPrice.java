/*
 * Holds a price that keeps any fraction the arithmetic yields, because create does no rounding.
 * round, truncate and roundUp return GsPrice; floor, ceil and toMoney return GsMoney. For -2.5,
 * truncate gives -2, floor gives -3, round gives -2 and roundUp gives -3.
 */
package com.cm55.gs.db.value;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 価格。単価・原価など小数を持ち得る値。
 * 整数化（円単位への端数処理）した結果は{@link GsMoney}となる。
 */
public class GsPrice extends GsValue<GsPrice> {

  private static final long serialVersionUID = 1L;

  public static final GsPrice ZERO = new GsPrice(BigDecimal.ZERO);

  /** 価格を特に指定しない場合の価格 */
  public static final GsPrice DEFAULT_PRICE = ZERO;

  /**
   * Unlike GsMoney, the BigDecimal is kept as given, scale included, so 120.50 stays 120.50 until
   * it is normalized.
   */
  public GsPrice(BigDecimal value) { super(value == null ? BigDecimal.ZERO : value); }
  public GsPrice(Number value) { super(toDecimal(value)); }
  public GsPrice(double value) { super(toDecimal(value)); }
  public GsPrice(long value) { super(BigDecimal.valueOf(value)); }
  public GsPrice(int value) { super(BigDecimal.valueOf(value)); }
  public GsPrice(String value) { super(toDecimal(value)); }
  public GsPrice(GsValue<?> value) { super(toDecimal(value)); }

  @Override
  protected GsPrice create(BigDecimal value) { return new GsPrice(value); }

  /**
   * ＤＢ等から取得した値から作成する。
   * @param value 数値。nullはゼロ
   * @param normalize trueなら末尾のゼロを除く
   */
  public static GsPrice fromValue(Object value, boolean normalize) {
    BigDecimal d = toDecimal(value);
    // With normalize, trailing zeros are removed, so a stored 120.500 becomes 120.5 and 100.00
    // becomes 100.
    return new GsPrice(normalize ? strip(d) : d);
  }

  /** 値を得る */
  public Double getValue() { return Double.valueOf(value.doubleValue()); }

  @Override
  public Number getRawValue() { return Double.valueOf(value.doubleValue()); }

  /** 末尾のゼロを除いた値 */
  public GsPrice normalized() { return normalize(); }

  /** 四捨五入した価格（ちょうど半分は正の方向） */
  public GsPrice round() { return create(roundHalf(value)); }
  /** 切り捨て（ゼロ方向）した価格 */
  public GsPrice truncate() { return create(value.setScale(0, RoundingMode.DOWN)); }
  /** 切り上げ（ゼロから離れる方向）した価格 */
  public GsPrice roundUp() { return create(value.setScale(0, RoundingMode.UP)); }
  /** 小さい方向に端数処理 */
  public GsMoney floor() { return new GsMoney(value.setScale(0, RoundingMode.FLOOR)); }
  /** 大きい方向に端数処理 */
  public GsMoney ceil() { return new GsMoney(value.setScale(0, RoundingMode.CEILING)); }

  /** 四捨五入した価格 */
  public GsPrice rounded() { return round(); }

  /** 金額にする。端数は四捨五入（{@link GsMoney}の作成と同じ） */
  public GsMoney toMoney() { return new GsMoney(value); }
  public GsMoney toAmount() { return toMoney(); }
  public GsMoney getAmount() { return toMoney(); }

  /** 価格として得る */
  public GsPrice toPrice() { return new GsPrice(value); }

  /** 税別の価格。税別の額（仕入計など）に使い、値はそのまま */
  public GsPrice withoutTax() { return this; }

  public GsPrice addMoney(GsValue<?> money) { return add(money); }

  /** このオブジェクトをotherで割った百分率 */
  public GsPrice ratioTo(GsValue<?> other) {
    // ratio returns a double computed to ten places, so 25 against 200 gives 0.125 and then 12.5;
    // a null or zero other gives zero.
    return new GsPrice(ratio(other) * 100);
  }

  /** 百分率で割る。利益と利益率(%)から売上を得るなど。比率ゼロならゼロ */
  public GsPrice divideByRate(double rate) {
    if (rate == 0) return ZERO;
    // The percent is turned into a fraction before dividing: a profit of 300 at rate 25 is divided
    // by 0.25 and gives 1200.
    return divide(rate / 100);
  }

  /**
   * 按分。この価格をpart/totalの割合で分けた価格。totalがゼロならゼロ
   */
  public GsPrice apportion(GsValue<?> part, GsValue<?> total) {
    // Multiplies before dividing so that only the final division rounds to six places: 1000 with
    // part 3 and total 4 gives 3000 and then 750; a zero total gives zero through divideBy.
    return multiply(part).divide(total);
  }

  /** this * mul / other。otherがゼロならゼロ */
  public GsPrice percentOf(float mul, GsValue<?> other) {
    // mul is widened to double before multiplying, and a zero other gives zero whatever mul is.
    return multiply((double)mul).divide(other);
  }

  /** this * mul / div。divがゼロならゼロ */
  public GsPrice multiplyDivide(Number mul, GsValue<?> div) {
    return multiply(mul).divide(div);
  }
}
