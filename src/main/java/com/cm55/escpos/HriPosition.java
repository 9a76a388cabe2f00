/*
 * Lists the HRI position codes with a constant for each; fromValue maps a byte back, giving null
 * for any other value.
 */
package com.cm55.escpos;

/**
 * HRI文字印字位置
 *
 */
public enum HriPosition {
  NONE_0(0), 
  UPPER_1(1), 
  LOWER_2(2), 
  BOTH_3(3),
  NONE_48(48),
  UPPER_49(49), 
  LOWER_50(50), 
  BOTH_51(51)
  ;
  public final int value;

  private HriPosition(int value) {
    this.value = value;
  }

  public static HriPosition fromValue(int val) {
    for (HriPosition p : values()) {
      if (p.value == val)
        return p;
    }
    return null;
  }
}
