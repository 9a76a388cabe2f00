/*
 * Holds the ESC M font numbers, two per font form; fromValue scans every constant and matches the
 * number exactly.
 */
package com.cm55.escpos;

/**
 * ESC M の文字フォント。0/1と48/49のどちらの形も受け付ける
 */
public enum Font {
  FONT_A_0(0),
  FONT_B_1(1),
  FONT_A_48(48),
  FONT_B_49(49);

  public final int value;

  private Font(int value) {
    this.value = value;
  }

  /** 知らない値はnull */
  public static Font fromValue(int value) {
    for (Font f : values()) if (f.value == value) return f;
    return null;
  }
}
