/*
 * Names the ways a sales summary can be broken down, each with a display label, and precomputes
 * the labels as an array in declaration order.
 */
package com.cm55.gs.bl.sales;

import com.cm55.util.ArrayConverter;

public enum SummaryMode {

  SUM_RANGE("集計ﾚﾝｼﾞ"),
  DAILY("曜日別"),
  HOURLY("時間別"),
  DAILY_HOURLY("曜日時間");
  
  public final String desc;
  SummaryMode(String desc) {
    this.desc = desc;
  }
  
  /**
   * Built once at class initialization, so index i is the label of values()[i].
   */
  public static final String descriptions[] =
    new ArrayConverter<SummaryMode, String>(String.class) {
      @Override
      public String convert(SummaryMode mode) {
        return mode.desc;
      }
    }.convertToArray(values());

}
