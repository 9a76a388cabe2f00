/*
 * Holds each model's dot sizes in parallel arrays: print width is indexed by paper index, and
 * character size by FontType ordinal.
 */
package com.cm55.escpos;

/**
 * ESC/POSプリンタの機種ごとの寸法（ドット）
 */
public enum PrinterModel {

  /** TM-T88。印字幅は80mm紙で576，58mm紙で408。フォントAは12x24，フォントBは9x17 */
  TMT88(new int[] { 576, 408 }, new int[] { 12, 9 }, new int[] { 24, 17 });

  private final int[] printWidths;
  private final int[] fontWidths;
  private final int[] fontHeights;

  private PrinterModel(int[] printWidths, int[] fontWidths, int[] fontHeights) {
    this.printWidths = printWidths;
    this.fontWidths = fontWidths;
    this.fontHeights = fontHeights;
  }

  /** 用紙の種類（0が広い方）ごとの印字幅 */
  public int getPrintWidth(int paperIndex) {
    // For TMT88, index 0 gives 576 and 1 gives 408; any other index throws
    // ArrayIndexOutOfBoundsException.
    return printWidths[paperIndex];
  }

  /** 倍率1の文字幅 */
  public int getFontWidth(FontType type) {
    // FONT_A_0 has ordinal 0 and reads 12 for TMT88, while FONT_B_1 reads 9.
    return fontWidths[type.ordinal()];
  }

  /** 倍率1の文字高さ */
  public int getFontHeight(FontType type) {
    return fontHeights[type.ordinal()];
  }
}
