/*
 * Holds an immutable pair of a tax-included total and a body price. Null is replaced by zero at
 * construction, so no getter returns null. The many getters are aliases for one field or the
 * other, and the tax is their difference.
 */
package com.cm55.gs.db.value;

import java.io.Serializable;

/**
 * 消費税を考慮した価格の組。消費税込みの価格（total）と本体（税抜）価格（price）を持つ。
 * 値が無い場合はどちらもゼロ。
 */
public class TaxedPrice implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 消費税込み価格 */
  private final GsPrice total;

  /** 本体価格 */
  private final GsPrice price;

  public TaxedPrice() {
    this(GsPrice.ZERO, GsPrice.ZERO);
  }

  public TaxedPrice(GsPrice total, GsPrice price) {
    this.total = total == null ? GsPrice.ZERO : total;
    this.price = price == null ? GsPrice.ZERO : price;
  }

  /** 消費税込み価格 */
  public GsPrice getTotal() { return total; }
  public GsPrice withTax() { return total; }
  public GsPrice getGsPrice() { return total; }
  public GsPrice getTaxIncluded() { return total; }
  public GsPrice getTaxIncludedPrice() { return total; }
  public GsPrice getTotalPrice() { return total; }
  public GsPrice getTaxedPrice() { return total; }
  public GsPrice getSalesPrice() { return total; }
  public GsPrice getAmount() { return total; }

  /** 本体価格 */
  public GsPrice getPrice() { return price; }
  public GsPrice withoutTax() { return price; }
  public GsPrice getPriceValue() { return price; }
  public GsPrice getTaxExcluded() { return price; }
  public GsPrice getBodyPrice() { return price; }
  public GsPrice getCostPrice() { return price; }

  /** 消費税額 */
  public GsPrice getTax() { return total.subtract(price); }
  /**
   * Same as getTax: total minus price, so 1100 and 1000 give 100.
   */
  public GsPrice getTaxPrice() { return getTax(); }

  public boolean isZero() { return total.isZero() && price.isZero(); }

  @Override
  public boolean equals(Object o) {
    // instanceof lets a PriceValue equal a TaxedPrice holding the same pair; GsPrice.equals
    // compares numerically, so 100 and 100.0 match.
    if (!(o instanceof TaxedPrice)) return false;
    TaxedPrice p = (TaxedPrice)o;
    return total.equals(p.total) && price.equals(p.price);
  }

  @Override
  public int hashCode() { return total.hashCode() * 31 + price.hashCode(); }

  @Override
  public String toString() { return total + "(" + price + ")"; }
}
