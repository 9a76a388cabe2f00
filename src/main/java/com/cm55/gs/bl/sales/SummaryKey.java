/*
 * Defines comparable keys for report periods: weekday, hour, weekday and hour, year-month, year
 * and date. The self-bounded type parameter makes compareTo take only the same key class. Each
 * class builds equals, hashCode and compareTo from the same fields, so a key works the same in
 * hash maps and sorted collections. toString gives the label shown for the period. DayHourKey is
 * made of a DayKey and an HourKey and delegates to them.
 */
package com.cm55.gs.bl.sales;

import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

/**
 * 指定したレポート期間に対応する
 *
 */
public abstract class SummaryKey<T extends SummaryKey<T>> implements Comparable<T> {

  /**
   * 曜日キー
   */
  public static class DayKey extends SummaryKey<DayKey> {
    /**
     * The number indexes EDate.WEEKDAY_NAMES in toString, so it must lie within that array's
     * bounds.
     */
    private final int number;

    public DayKey(int number) {
      this.number = number;
    }

    @Override
    public int compareTo(DayKey that) {
      // The difference sets the order: comparing weekday 2 with 5 gives -3, so 2 sorts first.
      return number - that.number;
    }

    @Override
    public int hashCode() {
      return number;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof DayKey)) return false;
      if (number == ((DayKey)o).number) return true;
      return false;
    }

    @Override
    public String toString() {
      return EDate.WEEKDAY_NAMES[number];
    }
  }

  /**
   * 曜日・時キー
   */
  public static class DayHourKey extends SummaryKey<DayHourKey> {
    private final DayKey dayKey;
    private final HourKey hourKey;

    /**
     * Wraps raw numbers in the component keys, so both constructors give equal keys for the same
     * day and hour.
     */
    public DayHourKey(int day, int hour) {
      this.dayKey = new DayKey(day);
      this.hourKey = new HourKey(hour);
    }

    public DayHourKey(DayKey daily, HourKey hourly) {
      this.dayKey = daily;
      this.hourKey = hourly;
    }

    /**
     * Day first, then hour: (1, 23) sorts before (2, 0) because the day comparison already
     * differs.
     */
    public int compareTo(DayHourKey that) {
      int r = dayKey.compareTo(that.dayKey);
      if (r != 0) return r;
      return hourKey.compareTo(that.hourKey);
    }

    @Override
    public int hashCode() {
      // Summing the parts makes (1, 2) and (2, 1) share a hash code; equals still tells them apart
      // by comparing both parts.
      return dayKey.hashCode() + hourKey.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof DayHourKey)) return false;
      DayHourKey that = (DayHourKey)o;
      if (dayKey.equals(that.dayKey) && hourKey.equals(that.hourKey)) return true;
      return false;
    }

    @Override
    public String toString() {
      // The label is the weekday name and the hour joined by a colon.
      return dayKey.toString() + ":" + hourKey.toString();
    }
  }

  /**
   * 時キー
   */
  public static class HourKey extends SummaryKey<HourKey> {
    private final int hour;

    public HourKey(int hour) {
      this.hour = hour;
    }

    @Override
    public int compareTo(HourKey that) {
      // Ascending by hour: 9 against 14 gives -5.
      return hour - that.hour;
    }

    @Override
    public int hashCode() {
      return hour;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof HourKey)) return false;
      if (hour == ((HourKey)o).hour) return true;
      return false;
    }

    @Override
    public String toString() {
      // The hour is printed bare, so 9 shows as "9" with no padding.
      return hour + "";
    }
  }

  /**
   * 年月キー
   */
  public static class MonthKey extends SummaryKey<MonthKey> {
    private final YearMonth month;
    public MonthKey(YearMonth month) {
      this.month = month;
    }
    @Override
    public int compareTo(MonthKey that) {
      // Order, equality and hash all come from YearMonth, so its comparison defines month order.
      return month.compareTo(that.month);
    }
    @Override
    public int hashCode() {
      return month.hashCode();
    }
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof MonthKey)) return false;
      return month.equals(((MonthKey)o).month);
    }
    @Override
    public String toString() {
      return month.toString();
    }
  }

  /**
   * 年キー
   */
  public static class YearKey extends SummaryKey<YearKey> {
    private final int year;
    public YearKey(int year) {
      this.year = year;
    }
    @Override
    public int compareTo(YearKey that) {
      // A plain difference, so 2020 against 2021 gives -1 and earlier years sort first.
      return year - that.year;
    }
    @Override
    public int hashCode() {
      return year;
    }
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof YearKey)) return false;
      if (year == ((YearKey)o).year) return true;
      return false;
    }
    @Override
    public String toString() {
      return year + "";
    }
  }

  /**
   * 日付キー
   */
  public static class DateKey extends SummaryKey<DateKey> {
    private final EDate date;
    public DateKey(EDate date) {
      this.date = date;
    }
    @Override
    public int compareTo(DateKey that) {
      // Order, equality and hash come from EDate, so keys sort by calendar date.
      return date.compareTo(that.date);
    }
    @Override
    public int hashCode() {
      return date.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof DateKey)) return false;
      return date.equals(((DateKey)o).date);
    }

    @Override
    public String toString() {
      return date.toString();
    }
  }
}
