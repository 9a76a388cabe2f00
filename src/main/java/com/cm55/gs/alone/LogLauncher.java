/*
 * Appends trace levels for two UI logger categories to the default log4j configuration, applies
 * it, and then runs AloneStarter.main with the same arguments.
 */
package com.cm55.gs.alone;

import com.cm55.gs.log.LogBootstrap;
import com.cm55.gs.log.LogConfigurator;

/**
 * ログ設定にトレース出力を追加して、AloneStarterを起動する。
 * 
 */
public class LogLauncher {
  
  static {
    LogBootstrap.init();
  }
  
  public static void main(String[] args) {
    String logConfig = LogConfigurator.defaultConfig() + ""
      + "log4j.logger.com.cm55.nui.swt.NLabelImpl=trace\n"
      + "log4j.logger.com.cm55.nui.swing.NWindowImpl=trace\n";
    LogConfigurator.config(logConfig);
    AloneStarter.main(args);
  }

}
