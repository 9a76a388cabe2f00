/*
 * Names the two JAN code lengths, 8 and 13 digits, each with a display label; names collects those
 * labels from values().
 */
package com.cm55.gs.db.misc;

import com.cm55.util.ArrayConverter;

/**
 * JANコードのタイプ
 *
 */
public enum JanType {

  JAN_8(8, "JAN8"),
  JAN_13(13, "JAN13");

  /**
   * size is the digit count of the code, 8 or 13.
   */
  public final int size;
  public final String desc;

  private JanType(int size, String description) {
    this.size = size;
    this.desc = description;
  }

  public static final String[]names = new ArrayConverter<JanType, String>(String.class) {
    @Override
    public String convert(JanType e) {
      return e.desc;
    }
  }.convertToArray(JanType.values());

}
