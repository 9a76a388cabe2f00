/*
 * Lists the summary periods offered for selection. Each constant wraps a CountingPeriod and copies
 * its unit and count; date spans and display text are delegated to that period.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.util.EDate;

/**
 * 集計画面で選ぶ集計期間。{@link CountingPeriod}の各期間と同じで、
 * 単位(sumRange)と単位数(count)を持つ。
 */
public enum SumSpan {
  DAYS_7(CountingPeriod.DAYS_7),
  DAYS_14(CountingPeriod.DAYS_14),
  DAYS_30(CountingPeriod.DAYS_30),
  DAYS_60(CountingPeriod.DAYS_60),
  MONTHS_3(CountingPeriod.MONTHS_3),
  MONTHS_6(CountingPeriod.MONTHS_6),
  MONTHS_12(CountingPeriod.MONTHS_12),
  MONTHS_24(CountingPeriod.MONTHS_24),
  YEARS_3(CountingPeriod.YEARS_3),
  YEARS_5(CountingPeriod.YEARS_5);

  /** 画面表示用ラベル。values()と同じ順 */
  public static final String[] LABELS = CountingPeriod.labels;

  public final CountingPeriod period;
  public final SumRange sumRange;
  /**
   * Holds the same value as sumRange; both are copied from period.range.
   */
  public final SumRange range;
  public final int count;

  private SumSpan(CountingPeriod period) {
    this.period = period;
    this.sumRange = period.range;
    this.range = period.range;
    this.count = period.count;
  }

  /** todayを終わりとする期間 */
  public DateSpan getDateSpan(EDate today) {
    // The span comes entirely from CountingPeriod.toDateSpan for the wrapped period.
    return period.toDateSpan(today);
  }

  @Override
  public String toString() {
    return period.toString();
  }
}
