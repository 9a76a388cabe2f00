/*
 * Holds an immutable inclusive date range in which a null bound means that side has no limit. It
 * tests membership, counts days, and builds a SQL predicate fragment whose dates are appended to a
 * parameter list in placeholder order. The extra getters, and the toWhere and buildCondition
 * methods, are aliases for the same fields and method.
 */
package com.cm55.gs.db.tspan;

import java.io.Serializable;
import java.util.List;

import com.cm55.util.EDate;

/**
 * 日付の期間。開始日・終了日を含む。どちらもnullの場合はその側に制限が無い。
 */
public class DateSpan implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 開始日。nullは制限無し */
  private final EDate start;

  /** 終了日。nullは制限無し */
  private final EDate end;

  /** 制限無しの期間 */
  public DateSpan() {
    this(null, null);
  }

  /** 一日だけの期間 */
  public DateSpan(EDate date) {
    this(date, date);
  }

  public DateSpan(EDate start, EDate end) {
    this.start = start;
    this.end = end;
  }

  public EDate getStart() { return start; }
  public EDate getFrom() { return start; }
  public EDate getStartDate() { return start; }
  public EDate getFirstDate() { return start; }

  public EDate getEnd() { return end; }
  public EDate getTo() { return end; }
  public EDate getEndDate() { return end; }
  public EDate getLastDate() { return end; }

  /** 開始も終了も無い、制限の無い期間か */
  public boolean isOpen() {
    return start == null && end == null;
  }

  /** 両端を含む日数。どちらかに制限が無ければ-1 */
  public int getDays() {
    if (start == null || end == null) return -1;
    // Adding one makes the count include both ends; for example, the 1st to the 3rd gives 3 when
    // daysTo returns 2.
    return start.daysTo(end) + 1;
  }

  /** 指定日がこの期間に含まれるか */
  public boolean contains(EDate date) {
    // date must not be null, because compareTo is called on it; a side with no bound skips its
    // comparison.
    if (start != null && date.compareTo(start) < 0) return false;
    if (end != null && date.compareTo(end) > 0) return false;
    return true;
  }

  /**
   * 日付カラムの後に続けるSQLの条件を作成する。日付はパラメータとしてparamsに追加される。
   * 例えば" between ? and ?"。制限が無ければ" is not null"。
   */
  public String toSqlPredicate(List<Object> params) {
    // Parameters are appended in placeholder order, start before end. The leading space before
    // "between" and "is not null" is needed because the fragment is attached directly after a
    // column name.
    if (start != null && end != null) {
      params.add(start);
      params.add(end);
      return " between ? and ?";
    }
    if (start != null) {
      params.add(start);
      return ">=?";
    }
    if (end != null) {
      params.add(end);
      return "<=?";
    }
    // Even a span with no bounds still filters out rows whose date column is null.
    return " is not null";
  }

  public String toWhere(List<Object> params) { return toSqlPredicate(params); }
  public String buildCondition(List<Object> params) { return toSqlPredicate(params); }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DateSpan)) return false;
    DateSpan that = (DateSpan)o;
    return same(start, that.start) && same(end, that.end);
  }

  private static boolean same(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode() {
    // Uses the same null handling as equals, so equal spans produce the same hash.
    return (start == null ? 0 : start.hashCode()) * 31 + (end == null ? 0 : end.hashCode());
  }

  @Override
  public String toString() {
    return (start == null ? "" : start.toString()) + "～" + (end == null ? "" : end.toString());
  }
}
