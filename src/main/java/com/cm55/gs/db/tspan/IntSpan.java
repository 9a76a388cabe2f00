/*
 * Holds an immutable inclusive integer range in which null means no limit on that side. It offers
 * membership tests and equality, and builds a SQL condition with the bounds written directly into
 * the text.
 */
package com.cm55.gs.db.tspan;

import java.io.Serializable;

/**
 * 整数の範囲。両端を含む。どちらもnullの場合はその側に制限が無い。
 */
public class IntSpan implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Integer start;
  private final Integer end;

  /** 制限無しの範囲 */
  public IntSpan() {
    this(null, null);
  }

  public IntSpan(Integer start, Integer end) {
    this.start = start;
    this.end = end;
  }

  public Integer getStart() { return start; }
  public Integer getEnd() { return end; }

  /** 開始も終了も無い、制限の無い範囲か */
  public boolean isOpen() {
    return start == null && end == null;
  }

  /** 指定値がこの範囲に含まれるか */
  public boolean contains(int value) {
    // The Integer bound is unboxed for the comparison only after its null check.
    if (start != null && value < start) return false;
    if (end != null && value > end) return false;
    return true;
  }

  /**
   * 値の後に続けるSQLの条件を作成する。例えば" between 1 and 10"。制限が無ければ" is not null"。
   * 値は整数なのでそのまま埋め込む。
   */
  public String toSqlCondition() {
    // Unlike DateSpan, this uses no parameters, and intValue renders plain digits; for example,
    // start 1 and end 10 give " between 1 and 10", and start 5 alone gives ">=5".
    if (start != null && end != null) return " between " + start.intValue() + " and " + end.intValue();
    if (start != null) return ">=" + start.intValue();
    if (end != null) return "<=" + end.intValue();
    // Even a range with no bounds excludes null values.
    return " is not null";
  }

  public String toWhere() { return toSqlCondition(); }
  public String toSqlPredicate() { return toSqlCondition(); }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IntSpan)) return false;
    IntSpan that = (IntSpan)o;
    return (start == null ? that.start == null : start.equals(that.start))
        && (end == null ? that.end == null : end.equals(that.end));
  }

  @Override
  public int hashCode() {
    return (start == null ? 0 : start.hashCode()) * 31 + (end == null ? 0 : end.hashCode());
  }

  @Override
  public String toString() {
    return (start == null ? "" : start.toString()) + "～" + (end == null ? "" : end.toString());
  }
}
