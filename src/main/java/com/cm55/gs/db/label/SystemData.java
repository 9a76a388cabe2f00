/*
 * Captures the current time once at construction, so the date and time strings from one instance
 * always describe the same moment.
 */
package com.cm55.gs.db.label;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * テンプレートに与える、印刷時点の日付と時刻。
 */
public class SystemData {

  private final Date now = new Date();

  /** 日付 yyyy/MM/dd */
  public String getDate() {
    return new SimpleDateFormat("yyyy/MM/dd").format(now);
  }

  /** 時刻 HH:mm */
  public String getTime() {
    return new SimpleDateFormat("HH:mm").format(now);
  }
}
