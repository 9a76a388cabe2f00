/*
 * Represents a calendar month as a year and a month from 1 to 12, normalised through a single
 * month index. Every constructor and every arithmetic method ends in the (year, month)
 * constructor. That constructor folds overflowing or negative months into the year, so addMonths
 * and addYears need no range checks. Comparison, equality and hashing all use the same index.
 */
package com.cm55.util;

import java.io.Serializable;

/**
 * 年月。不変。
 * 整数表現 toInt()（getMonthIndex()）は 年*12+月-1（2024年3月なら24290）で，
 * 大小の順は年月の順と同じ。new YearMonth(int)はその値から戻す。
 */
public class YearMonth implements Serializable, Comparable<YearMonth> {

  private static final long serialVersionUID = 1L;

  protected final int year;
  protected final int month;

  /** 今月 */
  public YearMonth() {
    this(new EDate());
  }

  /** その日付の年月 */
  public YearMonth(EDate date) {
    this(date.getYear(), date.getMonth());
  }

  /** 年月。範囲外の月は前後の年に繰り込む */
  public YearMonth(int year, int month) {
    // floorDiv and floorMod keep the fold right below zero. (2024, 13) gives index 24300, which is
    // 2025/01. (2024, 0) gives 24287, which is 2023/12.
    int index = year * 12 + (month - 1);
    this.year = Math.floorDiv(index, 12);
    this.month = Math.floorMod(index, 12) + 1;
  }

  /** toInt()の値から */
  public YearMonth(int monthIndex) {
    this(Math.floorDiv(monthIndex, 12), Math.floorMod(monthIndex, 12) + 1);
  }

  public int getYear() {
    return year;
  }

  /** 月。1から12 */
  public int getMonth() {
    return month;
  }

  /** 年*12+月-1 */
  public int getMonthIndex() {
    return year * 12 + (month - 1);
  }

  /** getMonthIndex()と同じ */
  public int toInt() {
    return getMonthIndex();
  }

  public YearMonth addMonths(int months) {
    // Relies on the constructor's folding: 2024/11 plus 3 passes month 14 and gives 2025/02.
    return new YearMonth(year, month + months);
  }

  public YearMonth plusMonths(int months) {
    return addMonths(months);
  }

  public YearMonth addYears(int years) {
    return new YearMonth(year + years, month);
  }

  /** thatからこの月までの月数。この月が後なら正 */
  public int monthsSince(YearMonth that) {
    // 2025/02 since 2024/11 is 24301 − 24298 = 3.
    return this.getMonthIndex() - that.getMonthIndex();
  }

  /** monthsSince()と同じ */
  public int monthsFrom(YearMonth that) {
    return monthsSince(that);
  }

  /** この月からthatまでの月数。thatが後なら正 */
  public int monthsTo(YearMonth that) {
    return that.getMonthIndex() - this.getMonthIndex();
  }

  public int monthsUntil(YearMonth that) {
    return monthsTo(that);
  }

  /** この月の1日 */
  public EDate getFirstDate() {
    return new EDate(year, month, 1);
  }

  /** この月の末日 */
  public EDate getLastDate() {
    // Passes day 0 of the following month to EDate; for December that month is 13.
    return new EDate(year, month + 1, 0);
  }

  public EDate getFirstDay() {
    return getFirstDate();
  }

  public EDate getLastDay() {
    return getLastDate();
  }

  public EDate getStartDate() {
    return getFirstDate();
  }

  public EDate getEndDate() {
    return getLastDate();
  }

  public EDate firstDay() {
    return getFirstDate();
  }

  public EDate lastDay() {
    return getLastDate();
  }

  @Override
  public int compareTo(YearMonth that) {
    return Integer.compare(this.getMonthIndex(), that.getMonthIndex());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof YearMonth)) return false;
    return getMonthIndex() == ((YearMonth)o).getMonthIndex();
  }

  @Override
  public int hashCode() {
    return getMonthIndex();
  }

  /** yyyy/MM */
  @Override
  public String toString() {
    return String.format("%04d/%02d", year, month);
  }
}
