/*
 * Holds a date as year, month and day. The constructors end in the LocalDate constructor, and
 * arithmetic converts to LocalDate, computes there and wraps the result in a new EDate.
 * Year-month-day input is normalized by rolling forward from January 1, while addMonths and
 * addYears clamp to the month end, so withMonth and addMonths can land on different days.
 * Comparison, equality and hashing use the three fields directly; java.util.Date and Calendar
 * conversions use the default time zone.
 */
package com.cm55.util;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 時刻を持たない日付。merge()のほかは値を変えない。
 * 年月日を指定するコンストラクタは寛容で，範囲外の月日は前後の月・年に繰り込む。
 * 例えば new EDate(2024, 3, 0) は 2024/2/29，new EDate(2024, 13, 1) は 2025/1/1。
 */
public class EDate implements Serializable, Comparable<EDate> {

  private static final long serialVersionUID = 1L;

  /** 曜日名。getDayOfWeek()の値（日曜日が0）で引く */
  public static final String[] WEEKDAY_NAMES = {
    "日", "月", "火", "水", "木", "金", "土"
  };

  /**
   * Not final because merge overwrites them.
   */
  protected int year;
  protected int month;
  protected int day;

  /** 今日 */
  public EDate() {
    this(LocalDate.now());
  }

  /** 年月日。範囲外の月日は繰り込む */
  public EDate(int year, int month, int day) {
    this(normalize(year, month, day));
  }

  /** 年月とその日 */
  public EDate(YearMonth yearMonth, int day) {
    this(yearMonth.getYear(), yearMonth.getMonth(), day);
  }

  /** 1970/1/1からの日数 */
  public EDate(long daysFromEpoch) {
    this(LocalDate.ofEpochDay(daysFromEpoch));
  }

  /** java.util.Dateの日付部分 */
  public EDate(Date date) {
    // The day is read in the default time zone through Calendar.getInstance.
    this(toCalendar(date));
  }

  public EDate(Calendar cal) {
    // Calendar months run from 0, hence the +1.
    this(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
  }

  protected EDate(LocalDate d) {
    this.year = d.getYear();
    this.month = d.getMonthValue();
    this.day = d.getDayOfMonth();
  }

  private static LocalDate normalize(int year, int month, int day) {
    // For (2023, 2, 30) this starts at 2023/1/1, adds one month to reach 2/1, then 29 days to
    // reach 3/2.
    return LocalDate.of(year, 1, 1).plusMonths(month - 1).plusDays(day - 1);
  }

  static Calendar toCalendar(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }

  public LocalDate toLocalDate() {
    // Every constructor sets the fields from a LocalDate, so they form a valid date here.
    return LocalDate.of(year, month, day);
  }

  public int getYear() {
    return year;
  }

  /** 月。1から12 */
  public int getMonth() {
    return month;
  }

  /** 日。1から31 */
  public int getDay() {
    return day;
  }

  /** 曜日。日曜日が0，土曜日が6 */
  public int getDayOfWeek() {
    DayOfWeek w = toLocalDate().getDayOfWeek();
    // DayOfWeek runs from Monday 1 to Sunday 7; modulo 7 turns Sunday into 0 and leaves Monday to
    // Saturday as 1 to 6.
    return w.getValue() % 7;
  }

  /** 1970/1/1からの日数 */
  public int getDaysFromEpoch() {
    return (int)toLocalDate().toEpochDay();
  }

  /** 日を変えた日付。月末を越える日は翌月に繰り込む */
  public EDate withDay(int day) {
    // Goes through normalize, so withDay(31) on an April date gives May 1 of that year.
    return new EDate(year, month, day);
  }

  /** withDay()と同じ。この日付は変えない */
  public EDate setDay(int day) {
    return withDay(day);
  }

  /** 月を変えた日付 */
  public EDate withMonth(int month) {
    // Normalizes rather than clamping: 2023/1/31 with month 2 gives 2023/3/3, where addMonths(1)
    // gives 2023/2/28.
    return new EDate(year, month, day);
  }

  public EDate addDays(int days) {
    return new EDate(toLocalDate().plusDays(days));
  }

  public EDate plusDays(int days) {
    return addDays(days);
  }

  public EDate shift(int days) {
    return addDays(days);
  }

  public EDate minusWeeks(int weeks) {
    // A positive count moves back in time: minusWeeks(2) is addDays(-14).
    return addDays(-7 * weeks);
  }

  /** 月を加える。移った月にない日はその月末になる（1/31の1ヶ月後は2月末） */
  public EDate addMonths(int months) {
    return new EDate(toLocalDate().plusMonths(months));
  }

  /** 年を加える。2/29の1年後は2/28 */
  public EDate addYears(int years) {
    return new EDate(toLocalDate().plusYears(years));
  }

  /** この日からthatまでの日数。thatが後なら正 */
  public int daysTo(EDate that) {
    // Counts whole days, so 2024/2/28 to 2024/3/1 is 2 in that leap year.
    return (int)ChronoUnit.DAYS.between(this.toLocalDate(), that.toLocalDate());
  }

  public int daysUntil(EDate that) {
    return daysTo(that);
  }

  /** thatからこの日までの日数。この日が後なら正 */
  public int daysSince(EDate that) {
    return that.daysTo(this);
  }

  /** この日に生まれた人のdateにおける満年齢 */
  public int ageAt(EDate date) {
    int age = date.year - this.year;
    // A year is taken off while the birthday is still to come: born 2000/5/10, the age at 2024/5/9
    // is 24 - 1 = 23.
    if (date.month < this.month || (date.month == this.month && date.day < this.day)) age--;
    return age;
  }

  public int getAge(EDate date) {
    return ageAt(date);
  }

  /** この日付を，thatとのうち早い方に変える */
  public void merge(EDate that) {
    // Only a later date changes; null, or an equal or earlier date, leaves it as it is.
    if (that == null || compareTo(that) <= 0) return;
    this.year = that.year;
    this.month = that.month;
    this.day = that.day;
  }

  public String format(java.text.Format format) {
    return format.format(toDate());
  }

  /** この日からdays日後の日付の文字列 */
  public String formatAfterDays(int days) {
    return addDays(days).toString();
  }

  public Date toDate() {
    Calendar cal = Calendar.getInstance();
    // clear() zeroes the time fields, so the result is local midnight with no milliseconds taken
    // from the current time.
    cal.clear();
    cal.set(year, month - 1, day);
    return cal.getTime();
  }

  public java.sql.Date toSqlDate() {
    return java.sql.Date.valueOf(toLocalDate());
  }

  @Override
  public int compareTo(EDate that) {
    // Fields are compared in the order year, month, day, which matches calendar order.
    if (this.year != that.year) return this.year < that.year ? -1 : 1;
    if (this.month != that.month) return this.month < that.month ? -1 : 1;
    if (this.day != that.day) return this.day < that.day ? -1 : 1;
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EDate)) return false;
    EDate that = (EDate)o;
    return year == that.year && month == that.month && day == that.day;
  }

  @Override
  public int hashCode() {
    // 2024/3/5 hashes to 20240305.
    return (year * 100 + month) * 100 + day;
  }

  /** yyyy/MM/dd */
  @Override
  public String toString() {
    // Year, month and day are zero-padded, so 2024/3/5 prints as 2024/03/05.
    return String.format("%04d/%02d/%02d", year, month, day);
  }
}
