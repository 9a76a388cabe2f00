/*
 * Builds log4j 1.2 property text and applies it, discarding whatever configuration was active
 * before.
 */
package com.cm55.gs.log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * log4j 1.2をプロパティ形式の文字列で設定する。
 */
public class LogConfigurator {

  /** 標準の設定。コンソールにINFO以上を出力する。各行は改行で終わる */
  public static String defaultConfig() {
    StringBuilder s = new StringBuilder();
    for (String line: Log4jSetting.DEFAULT_BASIC) s.append(line).append('\n');
    return s.toString();
  }

  /** クライアントの標準設定。コンソールに加え、自端末ログ画面へも出力する */
  public static String createDefaultSetting() {
    // Only returns ClientLog4jSetting's text; nothing is applied.
    return new ClientLog4jSetting().toString();
  }

  /** 標準の設定で設定する */
  public static void configure() {
    config(defaultConfig());
  }

  /** 設定をすべて置き換える */
  public static synchronized void config(String properties) {
    Properties props = new Properties();
    try {
      // Reading from a StringReader does no real I/O, so the catch exists because load declares
      // IOException.
      props.load(new StringReader(properties));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Clears all appenders and levels first, so loggers left out of the new text lose their old
    // settings. The method lock keeps two replacements from interleaving.
    LogManager.resetConfiguration();
    PropertyConfigurator.configure(props);
  }
}
