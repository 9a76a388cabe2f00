/*
 * Immutable decimal base for money, prices and quantities. Each operation computes a new
 * BigDecimal and hands it to the subclass's create, which applies that subclass's rule. So the
 * same add or divide yields rounded yen in GsMoney but keeps fractions in GsPrice. Equality and
 * ordering compare numerically regardless of scale, and hashCode hashes the stripped form so that
 * 1.0 and 1.00 agree.
 */
package com.cm55.gs.db.value;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import com.cm55.gs.orm.NumberSource;

/**
 * 金額・価格・数量などの値の共通部分。
 * 値は不変で、BigDecimalで保持する。演算は新しい値を返す。
 */
public abstract class GsValue<T extends GsValue<T>> implements Comparable<T>, NumberSource, Serializable {

  private static final long serialVersionUID = 1L;

  /** 除算の小数桁数 */
  public static final int DIVIDE_SCALE = 6;

  /** 値 */
  protected final BigDecimal value;

  protected GsValue(BigDecimal value) {
    // Null becomes zero, so value is never null and the methods below use it without checks.
    this.value = value == null ? BigDecimal.ZERO : value;
  }

  /** 同じ種類の値を作成する */
  protected abstract T create(BigDecimal value);

  /** 数値をBigDecimalにする。nullはゼロ */
  public static BigDecimal toDecimal(Object n) {
    if (n == null) return BigDecimal.ZERO;
    // BigDecimal and GsValue inputs pass through unchanged, scale included.
    if (n instanceof BigDecimal) return (BigDecimal)n;
    if (n instanceof GsValue) return ((GsValue<?>)n).value;
    if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte)
      return BigDecimal.valueOf(((Number)n).longValue());
    if (n instanceof java.math.BigInteger) return new BigDecimal((java.math.BigInteger)n);
    if (n instanceof Number) {
      // Other Numbers such as Double or Float go through doubleValue and BigDecimal.valueOf, which
      // uses Double.toString, so 0.1 becomes 0.1 rather than its full binary expansion; NaN and
      // infinities become zero.
      double d = ((Number)n).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) return BigDecimal.ZERO;
      return BigDecimal.valueOf(d);
    }
    // Anything else is read as text with surrounding spaces and commas removed, so "1,234 " gives
    // 1234 and blank gives zero; text that is not a number makes the BigDecimal constructor throw
    // NumberFormatException.
    String s = n.toString().trim().replace(",", "");
    if (s.length() == 0) return BigDecimal.ZERO;
    return new BigDecimal(s);
  }

  /**
   * 整数に四捨五入する。Math.roundと同じく、ちょうど半分は正の方向に丸める（2.5は3、-2.5は-2）。
   */
  protected static BigDecimal roundHalf(BigDecimal d) {
    // Adding 0.5 and flooring rounds halves upward: 2.5 becomes 3.0 and then 3, -2.5 becomes -2.0
    // and then -2, and -2.6 becomes -2.1 and then -3.
    return d.add(HALF).setScale(0, RoundingMode.FLOOR);
  }

  private static final BigDecimal HALF = new BigDecimal("0.5");

  /** 末尾のゼロを除いた値 */
  protected static BigDecimal strip(BigDecimal d) {
    // Zero returns plain ZERO, so every zero comes out with scale 0.
    if (d.signum() == 0) return BigDecimal.ZERO;
    d = d.stripTrailingZeros();
    // stripTrailingZeros can leave a negative scale, as 1200 becomes 1.2E+3; setScale(0) turns it
    // back into 1200, so toPlainString and the scale test in hasDecimals see an ordinary integer.
    if (d.scale() < 0) d = d.setScale(0);
    return d;
  }

  public BigDecimal getDecimal() { return value; }
  public BigDecimal toBigDecimal() { return value; }

  /** ＤＢ・ファイルに格納する生の値 */
  public Number getRawValue() {
    // Whole values go out as Long and fractional ones as Double; GsMoney, GsPrice and GsQuantity
    // override this with their own types.
    return hasDecimals() ? (Number)Double.valueOf(value.doubleValue()) : (Number)Long.valueOf(value.longValue());
  }
  public Object toSqlValue() { return getRawValue(); }

  /** ＤＢに格納する値。ＯＲＭはこの数値をカラムの型に変換して格納する */
  @Override
  public Number getNumber() { return value; }

  /** 格納用の値。返品の金額・数値は符号を反転して格納する */
  public T toStoreValue() { return create(strip(value.negate())); }

  /** 表（セル）に表示する値 */
  public Object toCellValue() { return this; }

  /** Excelに出力する値 */
  public Object toExcelValue() { return Double.valueOf(doubleValue()); }

  public double doubleValue() { return value.doubleValue(); }
  public double asDouble() { return value.doubleValue(); }
  public double toDouble() { return value.doubleValue(); }
  public float floatValue() { return value.floatValue(); }
  public int intValue() { return value.intValue(); }
  public long longValue() { return value.longValue(); }

  /** 小数部分があるか */
  public boolean hasDecimals() {
    // Stripping first means 2.50 counts as having decimals (scale 1) but 3.00 does not (scale 0).
    return value.signum() != 0 && value.stripTrailingZeros().scale() > 0;
  }
  public boolean hasFraction() { return hasDecimals(); }

  public int signum() { return value.signum(); }
  public boolean isZero() { return value.signum() == 0; }
  public boolean isNonZero() { return value.signum() != 0; }
  public boolean isNotZero() { return value.signum() != 0; }
  public boolean isPositive() { return value.signum() > 0; }
  public boolean isNegative() { return value.signum() < 0; }
  public boolean isNonNegative() { return value.signum() >= 0; }
  public boolean isNotNegative() { return value.signum() >= 0; }
  public boolean isNotPositive() { return value.signum() <= 0; }
  public boolean isZeroOrLess() { return value.signum() <= 0; }
  public boolean isZeroOrMore() { return value.signum() >= 0; }
  public boolean hasAmount() { return value.signum() != 0; }
  /** 値が設定されている（ゼロでない） */
  public boolean isSet() { return value.signum() != 0; }
  /** 値が無い（ゼロ） */
  public boolean isEmpty() { return value.signum() == 0; }
  /** 負でない値か */
  public boolean isValid() { return value.signum() >= 0; }

  /**
   * A null operand returns this unchanged; the Number overloads give the same value for null
   * because toDecimal turns it into zero.
   */
  public T add(GsValue<?> o) { return o == null ? self() : create(value.add(o.value)); }
  public T plus(GsValue<?> o) { return add(o); }
  public T subtract(GsValue<?> o) { return o == null ? self() : create(value.subtract(o.value)); }
  public T minus(GsValue<?> o) { return subtract(o); }
  public T negate() { return create(value.negate()); }
  /** 末尾のゼロを除いた値 */
  public T normalize() { return create(strip(value)); }
  /** flagがtrueなら符号を反転する */
  public T negateIf(boolean flag) { return flag ? negate() : self(); }
  public T abs() { return value.signum() < 0 ? negate() : self(); }

  public T add(Number n) { return create(value.add(toDecimal(n))); }
  public T plus(Number n) { return add(n); }
  public T subtract(Number n) { return create(value.subtract(toDecimal(n))); }

  public T multiply(int n) { return create(value.multiply(BigDecimal.valueOf(n))); }
  public T multiply(long n) { return create(value.multiply(BigDecimal.valueOf(n))); }
  /**
   * Doubles pass through toDecimal, so multiply(1.1) multiplies by exactly 1.1.
   */
  public T multiply(double n) { return create(value.multiply(toDecimal(n))); }
  public T multiply(Number n) { return create(value.multiply(toDecimal(n))); }
  public T multiply(GsValue<?> n) { return create(value.multiply(toDecimal(n))); }
  public T times(int n) { return multiply(n); }
  public T times(double n) { return multiply(n); }
  public T times(Number n) { return multiply(n); }
  public T times(GsValue<?> n) { return multiply(n); }

  /**
   * 除算。小数はDIVIDE_SCALE桁まで四捨五入して保持する。
   * ゼロで割った場合はゼロとする（例えば数量ゼロの平均単価）。
   */
  public T divide(int n) { return divideBy(BigDecimal.valueOf(n)); }
  public T divide(long n) { return divideBy(BigDecimal.valueOf(n)); }
  public T divide(double n) { return divideBy(toDecimal(n)); }
  public T divide(Number n) { return divideBy(toDecimal(n)); }
  public T divide(GsValue<?> n) { return divideBy(toDecimal(n)); }

  /**
   * Every divide overload lands here. A zero divisor yields zero instead of throwing
   * ArithmeticException. Otherwise the quotient is rounded half-up to six places and stripped, so
   * 10/3 gives 3.333333 and 1/4 gives 0.25.
   */
  protected T divideBy(BigDecimal d) {
    if (d.signum() == 0) return create(BigDecimal.ZERO);
    return create(strip(value.divide(d, DIVIDE_SCALE, RoundingMode.HALF_UP)));
  }

  /** このオブジェクトをotherで割った比率 */
  public double ratio(GsValue<?> other) {
    if (other == null || other.isZero()) return 0;
    // Ten places are kept before converting to double, more than DIVIDE_SCALE, so 1 against 3
    // gives 0.3333333333.
    return value.divide(other.value, 10, RoundingMode.HALF_UP).doubleValue();
  }

  /** 値をminとmaxの間に収める */
  public T clamp(T min, T max) {
    // Either bound may be null to leave that side open; a bound that is returned is the bound
    // object itself.
    if (min != null && compareTo(min) < 0) return min;
    if (max != null && compareTo(max) > 0) return max;
    return self();
  }

  @SuppressWarnings("unchecked")
  protected T self() { return (T)this; }

  /** 小さい方 */
  public T min(T o) { return compareTo(o) <= 0 ? self() : o; }
  /** 大きい方 */
  public T max(T o) { return compareTo(o) >= 0 ? self() : o; }

  @Override
  public int compareTo(T o) {
    // A null argument compares as zero; the cast lets a T be read as GsValue to reach its value.
    return value.compareTo(o == null ? BigDecimal.ZERO : ((GsValue<?>)o).value);
  }

  /** 値が等しい（小数桁数は問わない） */
  public boolean isSame(GsValue<?> o) { return o != null && value.compareTo(o.value) == 0; }
  public boolean sameAs(GsValue<?> o) { return isSame(o); }
  public boolean isEqualTo(GsValue<?> o) { return isSame(o); }
  public boolean isEqual(GsValue<?> o) { return isSame(o); }
  public boolean equalTo(GsValue<?> o) { return isSame(o); }
  public boolean isSameAs(GsValue<?> o) { return isSame(o); }
  public boolean equalsAmount(GsValue<?> o) { return isSame(o); }
  /**
   * Uses toDecimal, so a null argument counts as zero, unlike isSame, which returns false for
   * null.
   */
  public boolean lessThan(GsValue<?> o) { return value.compareTo(toDecimal(o)) < 0; }

  @Override
  public boolean equals(Object o) {
    // The exact class must match, so GsMoney(1) and GsPrice(1) are not equal although isSame says
    // they are; within one class 1.0 and 1.00 are equal because compareTo ignores scale.
    if (o == null || o.getClass() != getClass()) return false;
    return value.compareTo(((GsValue<?>)o).value) == 0;
  }

  @Override
  public int hashCode() {
    // Hashing the stripped value keeps hashCode consistent with equals: 1.0 and 1.00 both hash as
    // 1.
    return strip(value).hashCode();
  }

  /** 表示文字列。三桁区切り、小数部は必要な桁のみ */
  @Override
  public String toString() {
    // Shows up to six fraction digits, matching DIVIDE_SCALE, with no trailing zeros: 1234.5
    // prints as 1,234.5 and 3.000000 as 3.
    return format("#,##0.######");
  }

  public String toDisplayString() { return toString(); }
  public String toDisplayText() { return toString(); }
  public String format() { return toString(); }
  public String formatted() { return toString(); }
  public String getText() { return toEditString(); }
  public float toFloat() { return value.floatValue(); }

  /** 編集用文字列。区切り無し */
  public String toEditString() {
    // The value is stripped and written plain, so 1200.00 gives 1200, never 1.2E+3, and 0.50 gives
    // 0.5.
    return strip(value).toPlainString();
  }

  /** 書式指定で文字列化 */
  public String format(String pattern) {
    DecimalFormat f = new DecimalFormat(pattern);
    // DecimalFormat otherwise rounds half-even; with HALF_UP, 0.125 shown to two places becomes
    // 0.13.
    f.setRoundingMode(RoundingMode.HALF_UP);
    return f.format(value);
  }

  /** 端数を許す場合は小数を、そうでなければ整数を表示する */
  public String formatWithFraction(boolean fraction) {
    // With fraction, up to three decimals show; otherwise the value is rounded half-up to a whole
    // number, so 2.5 shows as 3.
    return fraction ? format("#,##0.###") : format("#,##0");
  }
  public String toString(boolean fraction) { return formatWithFraction(fraction); }
  public String toDisplayText(boolean fraction) { return formatWithFraction(fraction); }
}
