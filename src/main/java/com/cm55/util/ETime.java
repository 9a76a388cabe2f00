/*
 * Immutable time of day to the second. Every constructor ends in the range-checked one, and
 * comparison, equality and hashing all use the count of seconds since midnight.
 */
package com.cm55.util;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;

/**
 * 日付を持たない時刻（秒単位）。不変。
 */
public class ETime implements Serializable, Comparable<ETime> {

  private static final long serialVersionUID = 1L;

  protected final int hour;
  protected final int minute;
  protected final int second;

  /** 現在時刻 */
  public ETime() {
    // Only hour, minute and second are taken from LocalTime.now(), so the fraction of a second is
    // dropped.
    this(LocalTime.now());
  }

  public ETime(int hour, int minute, int second) {
    // Any field out of range throws, so 24:00:00 and 12:00:60 are both rejected.
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59)
      throw new IllegalArgumentException("時刻の指定が間違いです:" + hour + ":" + minute + ":" + second);
    this.hour = hour;
    this.minute = minute;
    this.second = second;
  }

  /** java.util.Dateの時刻部分 */
  public ETime(Date date) {
    // Read in the default time zone through the Calendar from EDate.toCalendar.
    this(EDate.toCalendar(date));
  }

  public ETime(Calendar cal) {
    this(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
  }

  protected ETime(LocalTime t) {
    this(t.getHour(), t.getMinute(), t.getSecond());
  }

  public LocalTime toLocalTime() {
    return LocalTime.of(hour, minute, second);
  }

  /** 0時からの秒数 */
  public int getSecondsOfDay() {
    // 01:02:03 gives (1*60+2)*60+3 = 3723; the range is 0 to 86399.
    return (hour * 60 + minute) * 60 + second;
  }

  public java.sql.Time toSqlTime() {
    return java.sql.Time.valueOf(toLocalTime());
  }

  @Override
  public int compareTo(ETime that) {
    // Ordering by seconds of day puts 00:00:00 first and 23:59:59 last.
    return Integer.compare(this.getSecondsOfDay(), that.getSecondsOfDay());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ETime)) return false;
    return getSecondsOfDay() == ((ETime)o).getSecondsOfDay();
  }

  @Override
  public int hashCode() {
    return getSecondsOfDay();
  }

  /** HH:mm:ss */
  @Override
  public String toString() {
    return String.format("%02d:%02d:%02d", hour, minute, second);
  }
}
