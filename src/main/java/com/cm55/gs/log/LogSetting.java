/*
 * Carries the log4j settings of one server-side log, starting from Log4jSetting's defaults.
 */
package com.cm55.gs.log;

import java.io.Serializable;

/**
 * サーバ側のログ一つの設定。
 */
public class LogSetting implements Serializable {
  private static final long serialVersionUID = 1L;

  private Log4jSetting log4jSetting = new Log4jSetting();

  public Log4jSetting getLog4jSetting() {
    // Returns the live object; callers change the setting by editing it in place.
    return log4jSetting;
  }
}
