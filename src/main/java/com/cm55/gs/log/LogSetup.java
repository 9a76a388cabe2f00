/*
 * Starts logging for the Swing startup screen by delegating to LogBootstrap.
 */
package com.cm55.gs.log;

/**
 * Swingの起動画面から使う、ログの初期化。
 */
public class LogSetup {

  public static void init() {
    LogBootstrap.init();
  }
}
