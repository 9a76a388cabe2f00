/*
 * Splits one CSV line with a scan that is either inside or outside quotes, collecting characters
 * into the current field.
 */
package com.cm55.util;

import java.util.ArrayList;
import java.util.List;

/**
 * CSVの行の分解
 */
public class CsvUtil {

  /**
   * 一行をカンマで区切る。ダブルクォートで囲んだフィールドはカンマを含んでよく，
   * その中の "" は " 一つになる。
   */
  public static String[] splitLine(String line) {
    List<String> fields = new ArrayList<String>();
    StringBuilder buf = new StringBuilder();
    boolean quoted = false;
    // a,"b,""c""", gives three fields: a, then b,"c", then an empty last one; a quote in mid-field
    // also opens quoting.
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c == '"') {
          if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
            buf.append('"');
            i++;
          } else {
            quoted = false;
          }
        } else {
          buf.append(c);
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == ',') {
        fields.add(buf.toString());
        buf.setLength(0);
      } else {
        buf.append(c);
      }
    }
    // The last field is added after the loop, so an empty line yields one empty field and a
    // trailing comma yields an empty last field.
    fields.add(buf.toString());
    return fields.toArray(new String[0]);
  }

  public static String[] splitCsvLine(String line) {
    return splitLine(line);
  }
}
