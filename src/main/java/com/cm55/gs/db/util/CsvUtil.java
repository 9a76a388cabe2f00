/*
 * Joins values into one CSV line; toLine is an alias of toCsvLine that takes an array.
 */
package com.cm55.gs.db.util;

/**
 * CSVの行の作成。値はすべてダブルクォートで囲み、中のダブルクォートは二重にする。
 * nullは空欄。行の分割は{@link com.cm55.util.CsvUtil}が行う。
 */
public class CsvUtil {

  public static String toCsvLine(Object... values) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) b.append(',');
      Object v = values[i];
      // A null value still gets its comma, so the column positions hold; for example, the values
      // "a", null and "b" give "a",,"b".
      if (v == null) continue;
      b.append('"').append(v.toString().replace("\"", "\"\"")).append('"');
    }
    return b.toString();
  }

  public static String toLine(Object[] values) {
    return toCsvLine(values);
  }
}
