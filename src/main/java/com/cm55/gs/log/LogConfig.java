/*
 * Exposes LogConfigurator's default text and full replacement under the names other callers use.
 */
package com.cm55.gs.log;

/**
 * サーバ制御画面などから使う、{@link LogConfigurator}の別名。
 */
public class LogConfig {

  public static String getDefaultConfig() {
    return LogConfigurator.defaultConfig();
  }

  public static void config(String properties) {
    LogConfigurator.config(properties);
  }
}
