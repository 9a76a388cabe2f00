/*
 * Names three rounding modes for tax, each with a Japanese label, and rounds a double to an int in
 * the chosen mode. The labels can also be read as an array in ordinal order.
 */
package com.cm55.gs.db.tax;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Type of tax rounding.
 */
public enum TaxType {

  FLOOR("切捨て"),
  ROUND("四捨五入"),
  CEIL("切上げ");

  private static final Log log = LogFactory.getLog(TaxType.class);

  public final String desc;

  TaxType(String desc) {
    this.desc = desc;
  }

  /**
   * 適切な方法で丸める。
   */
  public int round(double dValue) {
    // For 2.5, FLOOR gives 2 while ROUND and CEIL give 3; Math.round rounds halves upward, so -2.5
    // gives -2 under ROUND.
    int calced =0;
    switch (this) {
      case FLOOR:
        calced = (int)Math.floor(dValue);
        break;
      case ROUND:
        calced = (int)Math.round(dValue);
        break;
      case CEIL:
        calced = (int)Math.ceil(dValue);
        break;
      default:
        assert false;
        break;
    }
    if (log.isTraceEnabled()) log.trace("round " + dValue + "," + calced);
    return calced;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(desc);
    sb.append("(").append(ordinal()).append(")");
    return sb.toString();
  }

  private static String[] strings;
  public static String[] getDescriptions() {
    // The array is built on the first call in ordinal order and cached in a static field, so every
    // later call returns that same array.
    if (strings != null) return strings;
    TaxType[] types = TaxType.values();
    strings = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      strings[i] = types[i].desc;
    }
    return strings;
  }

}
