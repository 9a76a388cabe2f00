/*
 * Lists the summary units. Records store the unit as its ordinal, and the summing makers read the
 * unit below as ordinal minus one, so the order DAY, MONTH, YEAR must hold.
 */
package com.cm55.gs.db.counting;

/**
 * 集計の単位。日別・月別・年別。
 * 順序はレコードに序数として格納されるので変更しないこと。
 */
public enum SumRange {
  DAY("日別"),
  MONTH("月別"),
  YEAR("年別");

  /** 画面表示用ラベル。values()と同じ順 */
  public static final String[] LABELS;
  static {
    SumRange[] ranges = values();
    LABELS = new String[ranges.length];
    for (int i = 0; i < ranges.length; i++) LABELS[i] = ranges[i].label;
  }

  public final String label;

  private SumRange(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
