/*
 * Per-terminal logging settings. The defaults send info-level output to the console and to
 * ClientLogEventAppender. start loads this terminal's saved setting, or the defaults when none is
 * stored, and reconfigures logging from the setting's text form.
 */
package com.cm55.gs.log;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.orm.Session;

/**
 * 端末ごとのログ設定。端末設定（TerminalPreference）に保存される。
 * 標準では自端末ログ画面（{@link ClientLogEventAppender}）にも出力する。
 */
public class ClientLog4jSetting extends Log4jSetting {
  private static final long serialVersionUID = 1L;

  @Override
  public String[] getDefaultBasicStrings() {
    return new String[] {
      "log4j.rootLogger=info, stdout, client",
      "log4j.appender.stdout=org.apache.log4j.ConsoleAppender",
      "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout",
      "log4j.appender.stdout.layout.ConversionPattern=%d{HH:mm:ss,SSS} %-5p %c{1} - %m%n",
      "log4j.appender.client=" + ClientLogEventAppender.class.getName(),
    };
  }

  /**
   * クライアントのログ出力を開始する。自端末に保存された設定でlog4jを設定しなおす。
   */
  public static void start() {
    Session session = AppConfig.server.getPersistence().getSession();
    ClientLog4jSetting setting;
    // The session is closed in finally, even if the lookup throws, and before logging is
    // reconfigured.
    try {
      setting = TerminalPreference.getForCurrentTerminal(session, ClientLog4jSetting.class);
    } finally {
      session.close();
    }
    if (setting == null) setting = new ClientLog4jSetting();
    // The sendLogToServer choice is copied to the global AppConfig flag before logging is
    // reconfigured.
    AppConfig.sendLogToServer = setting.sendLogToServer;
    LogConfigurator.config(setting.toString());
  }
}
