/*
 * Lists the three kinds of purchase date (delivery, processing and charged), each with a display
 * label, and descriptions holds those labels in declaration order.
 */
package com.cm55.gs.db.supplier;

import com.cm55.util.ArrayConverter;

/**
 * 仕入日付種別を表す。
 * 
 */
public enum DateKind {
  DELIVERY_DATE("納品日"), PROCESS_DATE("仕入処理日"),
  CHARGED_DATE("計上日");
  public final String desc;
  DateKind(String desc) { this.desc=desc; }
  public static final String[] descriptions
  =new ArrayConverter<DateKind, String>(String.class) {
    @Override public String convert(DateKind type) { return type.desc;}
  }.convertToArray(DateKind.values());
}
