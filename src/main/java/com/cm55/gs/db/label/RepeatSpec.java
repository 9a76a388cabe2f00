/*
 * Immutable grid description for several labels per sheet. Columns and rows must each be at least
 * 1; the millimetre pitches are not checked.
 */
package com.cm55.gs.db.label;

/**
 * 一枚の用紙にラベルを繰り返し配置する指定。ミリ単位。
 * 既定は一枚に一つ。
 */
public class RepeatSpec {

  /** 横の個数 */
  public final int columns;

  /** 縦の個数 */
  public final int rows;

  /** 横の間隔(mm) */
  public final float pitchX;

  /** 縦の間隔(mm) */
  public final float pitchY;

  public RepeatSpec(int columns, int rows, float pitchX, float pitchY) {
    if (columns < 1 || rows < 1) throw new IllegalArgumentException("columns/rows must be 1 or more");
    this.columns = columns;
    this.rows = rows;
    this.pitchX = pitchX;
    this.pitchY = pitchY;
  }

  /** 一枚あたりのラベル数 */
  public int perPage() {
    // 3 columns and 4 rows give 12 labels before LabelRepeater starts a new page.
    return columns * rows;
  }

  @Override
  public String toString() {
    return "RepeatSpec " + columns + "x" + rows + " " + pitchX + "," + pitchY;
  }
}
