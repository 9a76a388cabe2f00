/*
 * Labels how tax applies to an amount (none, excluded or included); toString gives the label with
 * its ordinal, e.g. 税別(1).
 */
package com.cm55.gs.db.tax;

/**
 * 課税の扱いを示す
 */
public enum TaxTreatment {
  NONE("無税"),
  EXCLUDED("税別"),
  INCLUDED("税込");

  public final String desc;

  TaxTreatment(String desc) {
    this.desc = desc;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(desc);
    sb.append("(").append(ordinal()).append(")");
    return sb.toString();
  }
}
