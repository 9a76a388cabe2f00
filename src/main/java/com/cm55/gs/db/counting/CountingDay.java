/*
 * Maps a date and time to its counting date under a configurable day boundary, and builds the SQL
 * condition that selects one counting date's trades. Only time and start drive the result:
 * beforeOffset and afterOffset give the day shift for times before the boundary and at or after
 * it. A null or 0:00 time turns shifting off.
 */
package com.cm55.gs.db.counting;

import java.io.Serializable;
import java.util.List;

import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

/**
 * 集計日の設定。Preferenceに格納される。
 * <p>
 * 一日の区切りの時刻timeと、その時刻から一日が始まるか(start=true)、その時刻までを一日とするか
 * (start=false)を持つ。例えばtimeが5:00でstart=trueなら、集計日Dは D 5:00 から D+1 5:00 の前まで。
 * start=falseなら、D-1 5:00 から D 5:00 の前まで。timeが0:00ならどちらも暦日と同じ。
 */
@Bean
public class CountingDay implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  /** 区切りの時刻 */
  public ETime time = new ETime(0, 0, 0);

  /** trueならtimeから一日が始まる。falseならtimeまでを一日とする */
  public boolean start = true;

  /** 区切りが暦日と同じか */
  private boolean isMidnight() {
    return time == null || time.getSecondsOfDay() == 0;
  }

  /** 区切り時刻より前の時刻が属する集計日の、暦日からのずれ */
  private int beforeOffset() {
    return start ? -1 : 0;
  }

  /** 区切り時刻以降の時刻が属する集計日の、暦日からのずれ */
  private int afterOffset() {
    return start ? 0 : 1;
  }

  /** 現在の集計日を得る */
  public EDate getDate() {
    return toCountingDate(new EDate(), new ETime());
  }

  /** 指定された日時の属する集計日を得る */
  public EDate toCountingDate(EDate date, ETime t) {
    if (isMidnight()) return date;
    // With time 5:00 and start true, date D at 3:00 falls before the boundary and gives D-1, while
    // 6:00 gives D. With start false, the same times give D and D+1.
    if (t.compareTo(time) < 0) return date.addDays(beforeOffset());
    return date.addDays(afterOffset());
  }

  /**
   * 指定された暦日の取引が属する集計日。区切りが0時でなければ二日にまたがる。古い順。
   */
  public EDate[] getCountingDates(EDate date) {
    if (isMidnight()) return new EDate[] { date };
    // The two dates are always one day apart, e.g. D-1 and D when start is true.
    return new EDate[] { date.addDays(beforeOffset()), date.addDays(afterOffset()) };
  }

  public EDate[] getCountingPeriod(EDate date) {
    return getCountingDates(date);
  }

  /**
   * 集計日countingDateに属する取引を選ぶSQL条件を作成する。日付・時刻はparamsに追加される。
   * @param countingDate 集計日
   * @param dateColumn 日付カラム名
   * @param timeColumn 時刻カラム名
   * @param params パラメータ
   */
  public String buildCondition(EDate countingDate, String dateColumn, String timeColumn, List<Object> params) {
    if (isMidnight()) {
      params.add(countingDate);
      return dateColumn + "=?";
    }
    // 集計日に対して、区切り以降の部分を持つ暦日と、区切り前の部分を持つ暦日
    EDate afterDay = countingDate.addDays(-afterOffset());
    EDate beforeDay = countingDate.addDays(-beforeOffset());
    // Values are added in the order of the four placeholders in the returned string.
    params.add(afterDay);
    params.add(time);
    params.add(beforeDay);
    params.add(time);
    return "((" + dateColumn + "=? and " + timeColumn + ">=?) or (" + dateColumn + "=? and " + timeColumn + "<?))";
  }

  public String dateCondition(EDate countingDate, String dateColumn, String timeColumn, List<Object> params) {
    return buildCondition(countingDate, dateColumn, timeColumn, params);
  }

  public String makeCondition(EDate countingDate, String dateColumn, String timeColumn, List<Object> params) {
    return buildCondition(countingDate, dateColumn, timeColumn, params);
  }

  @Override
  public Object clone() {
    try {
      // Object.clone is shallow, so the copy shares the same ETime instance.
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CountingDay)) return false;
    CountingDay that = (CountingDay)o;
    return start == that.start && (time == null ? that.time == null : time.equals(that.time));
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, with a null time hashing as 0.
    return (time == null ? 0 : time.hashCode()) * 2 + (start ? 1 : 0);
  }

  @Override
  public String toString() {
    return time + (start ? "から" : "まで");
  }
}
