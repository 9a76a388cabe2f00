/*
 * Lists left, center and right text alignment, each with a Japanese display label; names holds
 * those labels converted from values().
 */
package com.cm55.gs.db.misc;

import com.cm55.util.ArrayConverter;

public enum Alignment {

  LEFT("左詰"),
  CENTER("中央"),
  RIGHT("右詰");

  public final String desc;

  Alignment(String desc) {
    this.desc = desc;
  }

  public static final String[]names =   new ArrayConverter<Alignment, String>(String.class) {
    @Override
    public String convert(Alignment type) {
      return type.desc;
    }
  }.convertToArray(values());

}
