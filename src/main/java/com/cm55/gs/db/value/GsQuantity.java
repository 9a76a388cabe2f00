/*
 * Holds a quantity with whatever fraction it has, since create does no rounding. getValue and
 * intValue drop the fraction, so 2.7 gives 2. getRawValue and toExcelValue give an Integer for
 * whole values and a Double only when a fraction remains, so 3.00 comes out as 3 and 2.5 as 2.5.
 */
package com.cm55.gs.db.value;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数量。通常は整数だが、端数数量を許す商品では小数を持つ。
 */
public class GsQuantity extends GsValue<GsQuantity> {

  private static final long serialVersionUID = 1L;

  public static final GsQuantity ZERO = new GsQuantity(0);
  public static final GsQuantity ONE = new GsQuantity(1);

  public GsQuantity(BigDecimal value) { super(value == null ? BigDecimal.ZERO : value); }
  public GsQuantity(Number value) { super(toDecimal(value)); }
  public GsQuantity(double value) { super(toDecimal(value)); }
  public GsQuantity(long value) { super(BigDecimal.valueOf(value)); }
  public GsQuantity(int value) { super(BigDecimal.valueOf(value)); }
  public GsQuantity(String value) { super(toDecimal(value)); }

  @Override
  protected GsQuantity create(BigDecimal value) { return new GsQuantity(value); }

  /** 整数部分の値 */
  public Integer getValue() { return Integer.valueOf(value.intValue()); }

  /** 数量の値 */
  public BigDecimal getQuantity() { return value; }

  @Override
  public Number getRawValue() {
    // hasDecimals strips trailing zeros first, so 3.00 takes the Integer branch, while any
    // fraction keeps its digits as a Double.
    return hasDecimals() ? (Number)Double.valueOf(value.doubleValue()) : (Number)Integer.valueOf(value.intValue());
  }

  /** 小数部を切り捨てた数量 */
  public GsQuantity truncate() { return create(value.setScale(0, RoundingMode.DOWN)); }

  /** 整数の数量に置き換える */
  public GsQuantity adjust(int quantity) { return new GsQuantity(quantity); }

  /** 指定数量以上か */
  public boolean isAtLeast(GsQuantity o) { return compareTo(o) >= 0; }
  /**
   * Same test as isAtLeast; compareTo treats a null argument as zero, so any non-negative quantity
   * is at least null.
   */
  public boolean isGreaterOrEqual(GsQuantity o) { return compareTo(o) >= 0; }

  /** ゼロは空欄で表示する */
  public String toDisplayValue() { return isZero() ? "" : toDisplayString(); }

  /** Excelには整数で出力する */
  @Override
  public Object toExcelValue() { return hasDecimals() ? (Object)Double.valueOf(doubleValue()) : (Object)Integer.valueOf(intValue()); }
}
