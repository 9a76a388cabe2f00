/*
 * Immutable column definition made of a title, a width and an alignment. isVariable is true only
 * for negative widths, so a width of 0 counts as fixed.
 */
package com.cm55.gs.excel;

/**
 * 表の列定義。
 * 幅が正なら文字数の目安による固定幅、負なら残りの幅をその絶対値の比で分け合う可変幅。
 * 揃えは0:左、1:中央、2:右。
 */
public class ExcelColumn {

  /**
   * Alignment codes, also used by ExcelTable's text lines.
   */
  public static final int LEFT = 0;
  public static final int CENTER = 1;
  public static final int RIGHT = 2;

  private final String title;
  private final int width;
  private final int alignment;

  public ExcelColumn(String title, int width, int alignment) {
    this.title = title;
    this.width = width;
    this.alignment = alignment;
  }

  public String getTitle() {
    return title;
  }

  public int getWidth() {
    return width;
  }

  /** 可変幅か */
  public boolean isVariable() {
    return width < 0;
  }

  public int getAlignment() {
    return alignment;
  }

  @Override public String toString() {
    return title;
  }
}
