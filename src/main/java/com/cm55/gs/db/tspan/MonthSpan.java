/*
 * Holds an inclusive range of YearMonth values with both ends required, counts its months, and
 * converts it to a DateSpan that covers whole months.
 */
package com.cm55.gs.db.tspan;

import java.io.Serializable;

import com.cm55.util.YearMonth;

/**
 * 月の期間。開始月・終了月を含む。
 */
public class MonthSpan implements Serializable {

  private static final long serialVersionUID = 1L;

  private final YearMonth start;
  private final YearMonth end;

  public MonthSpan(YearMonth start, YearMonth end) {
    this.start = start;
    this.end = end;
  }

  public YearMonth getStart() { return start; }
  public YearMonth getStartMonth() { return start; }
  public YearMonth getEnd() { return end; }
  public YearMonth getEndMonth() { return end; }

  /** 両端を含む月数 */
  public int getMonths() {
    // Neither bound may be null here, as in equals and hashCode; for example, January to March
    // gives 3 when monthsTo returns 2.
    return start.monthsTo(end) + 1;
  }

  /** 期間の日付範囲。開始月の初日から終了月の末日まで */
  public DateSpan toDateSpan() {
    // With both bounds set, the resulting DateSpan builds a "between" predicate.
    return new DateSpan(start.getFirstDate(), end.getLastDate());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MonthSpan)) return false;
    MonthSpan that = (MonthSpan)o;
    return start.equals(that.start) && end.equals(that.end);
  }

  @Override
  public int hashCode() {
    return start.hashCode() * 31 + end.hashCode();
  }

  @Override
  public String toString() {
    return start + "～" + end;
  }
}
