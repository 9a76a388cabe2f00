/*
 * Points LogFactory2 at log4j and applies the default configuration, at most once per class
 * loader.
 */
package com.cm55.gs.log;

import com.cm55.util.LogFactory2;

/**
 * 最初のロガーが作られる前に、{@link LogFactory2}がlog4jのロガーを渡すようにし、log4jを標準の設定にしておく。
 */
public class LogBootstrap {

  private static boolean initialized;

  public static synchronized void init() {
    if (initialized) return;
    // Set before the two steps, so a later call does nothing even if one of those steps threw.
    initialized = true;
    LogFactory2.setProvider(new Log4jLogProvider());
    LogConfigurator.configure();
  }
}
