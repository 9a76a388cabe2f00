/*
 * Turns a control section's key/value map into a RepeatSpec once, in the constructor. columns and
 * rows are ints that default to 1, and pitchX and pitchY are floats that default to 0. Keys that
 * are missing or blank take their default, and values that do not parse raise a RuntimeException
 * naming the key and the value.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.RepeatSpec;

import java.util.Map;

/**
 * 一般（SWT印刷）ラベルのcontrolセクションの設定。
 * <pre>{@code
 * columns=3    横の個数
 * rows=8       縦の個数
 * pitchX=70    横の間隔(mm)
 * pitchY=33.9  縦の間隔(mm)
 * }</pre>
 * 指定が無ければ一枚に一つ。
 */
public class SwtLabelControl implements LabelControl {

  private final RepeatSpec repeat;

  public SwtLabelControl(Map<String, String> dict) {
    // For example, {columns=3, rows=8} with no pitches gives RepeatSpec(3, 8, 0, 0), and an empty
    // map gives (1, 1, 0, 0).
    repeat = new RepeatSpec(
        intValue(dict, "columns", 1),
        intValue(dict, "rows", 1),
        floatValue(dict, "pitchX", 0),
        floatValue(dict, "pitchY", 0));
  }

  /** 繰り返し指定 */
  public RepeatSpec getRepeat() {
    return repeat;
  }

  private static int intValue(Map<String, String> dict, String key, int defaultValue) {
    String value = dict.get(key);
    // A value made only of spaces counts as missing. Other values are trimmed before parsing, so "
    // 3 " gives 3.
    if (value == null || value.trim().length() == 0) return defaultValue;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      // The message carries the raw value, for example "Not a number: rows=x".
      throw new RuntimeException("Not a number: " + key + "=" + value);
    }
  }

  private static float floatValue(Map<String, String> dict, String key, float defaultValue) {
    String value = dict.get(key);
    if (value == null || value.trim().length() == 0) return defaultValue;
    try {
      // Accepts decimals such as "33.9".
      return Float.parseFloat(value.trim());
    } catch (NumberFormatException ex) {
      throw new RuntimeException("Not a number: " + key + "=" + value);
    }
  }
}
