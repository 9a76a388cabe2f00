package com.cm55.gs.log;

/**
 * 最初のロガーが作られる前に、log4jを標準の設定にしておく。
 */
public class LogBootstrap {

  private static boolean initialized;

  public static synchronized void init() {
    if (initialized) return;
    initialized = true;
    LogConfigurator.configure();
  }
}
