/*
 * Holds a date and time to the second as an EDate and an ETime. It can be built from the clock, a
 * LocalDateTime, a Date or epoch milliseconds. Ordering compares the date first and looks at the
 * time only on a tie. equals and hashCode use the same two fields, so values that compare equal
 * are also equal. Conversions to milliseconds, Date and SQL timestamps all go through
 * toLocalDateTime.
 */
package com.cm55.util;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * 日付と時刻（秒単位）。updateLatest()のほかは値を変えない。
 */
public class ETimestamp implements Serializable, Comparable<ETimestamp> {

  private static final long serialVersionUID = 1L;

  /**
   * Within this class, only the constructors and updateLatest assign these fields.
   */
  protected EDate date;
  protected ETime time;

  /** 現在日時 */
  public ETimestamp() {
    this(LocalDateTime.now());
  }

  public ETimestamp(EDate date, ETime time) {
    this.date = date;
    this.time = time;
  }

  /** その日の0時0分0秒 */
  public ETimestamp(EDate date) {
    this(date, new ETime(0, 0, 0));
  }

  public ETimestamp(Date date) {
    this(new EDate(date), new ETime(date));
  }

  /** 1970/1/1 0:00:00（この計算機の時間帯）からのミリ秒 */
  public ETimestamp(long millis) {
    this(new Date(millis));
  }

  protected ETimestamp(LocalDateTime t) {
    // withNano(0) drops fractions of a second, so two instances made within the same second
    // compare equal.
    this(new EDate(t.toLocalDate()), new ETime(t.toLocalTime().withNano(0)));
  }

  public EDate getDate() {
    return date;
  }

  public ETime getTime() {
    return time;
  }

  /** thatの方が後ならば，この日時をthatに変える */
  public void updateLatest(ETimestamp that) {
    // A null or an earlier-or-equal that leaves this unchanged. Otherwise this afterwards shares
    // that's EDate and ETime objects.
    if (that == null || compareTo(that) >= 0) return;
    this.date = that.date;
    this.time = that.time;
  }

  public Date toDate() {
    return new Date(getTimeInMillis());
  }

  public String format(java.text.Format format) {
    return format.format(toDate());
  }

  public LocalDateTime toLocalDateTime() {
    return LocalDateTime.of(date.toLocalDate(), time.toLocalTime());
  }

  /** 1970/1/1 0:00:00（この計算機の時間帯）からのミリ秒 */
  public long getTimeInMillis() {
    // Timestamp.valueOf reads the local date-time in the JVM's default time zone, so the same
    // value gives different milliseconds in different zones.
    return java.sql.Timestamp.valueOf(toLocalDateTime()).getTime();
  }

  public java.sql.Timestamp toSqlTimestamp() {
    return java.sql.Timestamp.valueOf(toLocalDateTime());
  }

  @Override
  public int compareTo(ETimestamp that) {
    int c = date.compareTo(that.date);
    if (c != 0) return c;
    return time.compareTo(that.time);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ETimestamp)) return false;
    ETimestamp that = (ETimestamp)o;
    return date.equals(that.date) && time.equals(that.time);
  }

  @Override
  public int hashCode() {
    return date.hashCode() * 31 + time.hashCode();
  }

  /** yyyy/MM/dd HH:mm:ss */
  @Override
  public String toString() {
    return date + " " + time;
  }
}
