/*
 * Wraps a DateSpan, passes containment checks and text output through to it, and adds an overlap
 * test against another span.
 */
package com.cm55.gs.db.tspan;

import java.io.Serializable;

import com.cm55.util.EDate;

/**
 * 選択された日付の期間。特売の適用期間などに使う。
 */
public class DateSelection implements Serializable {

  private static final long serialVersionUID = 1L;

  private final DateSpan span;

  public DateSelection(DateSpan span) {
    this.span = span;
  }

  public DateSpan getSpan() {
    return span;
  }

  public boolean contains(EDate date) {
    return span.contains(date);
  }

  /** 期間が重なるか。開始・終了がnullの側は制限が無い */
  public boolean overlaps(DateSpan that) {
    EDate s1 = span.getStart(), e1 = span.getEnd(), s2 = that.getStart(), e2 = that.getEnd();
    // Two spans are disjoint only when one ends strictly before the other starts, so spans that
    // touch overlap; for example, one ending on the 10th and another starting on the 10th overlap.
    if (e1 != null && s2 != null && e1.compareTo(s2) < 0) return false;
    if (e2 != null && s1 != null && e2.compareTo(s1) < 0) return false;
    return true;
  }

  @Override
  public String toString() {
    return span.toString();
  }
}
