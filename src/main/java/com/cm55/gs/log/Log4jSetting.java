/*
 * Holds an editable log4j configuration as property lines plus a list of logger names to trace.
 * toString renders it as the properties text that LogConfigurator.config reads.
 */
package com.cm55.gs.log;

import java.io.Serializable;

/**
 * 編集できるlog4jの設定。基本部分の行と、トレース出力するクラス（パッケージ）の名前。
 * toString()がlog4jのプロパティ形式の文字列を返す。
 */
public class Log4jSetting implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Shared default lines; instances get a clone, so editing basicStrings cannot change this array.
   */
  static final String[] DEFAULT_BASIC = {
    "log4j.rootLogger=info, stdout",
    "log4j.appender.stdout=org.apache.log4j.ConsoleAppender",
    "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout",
    "log4j.appender.stdout.layout.ConversionPattern=%d{HH:mm:ss,SSS} %-5p %c{1} - %m%n",
  };

  /** 基本部分（プロパティの行） */
  public String[] basicStrings;

  /** トレース出力するクラスあるいはパッケージ */
  public String[] traceClasses = new String[0];

  /** ログをサーバへ送るか */
  public boolean sendLogToServer;

  public Log4jSetting() {
    basicStrings = getDefaultBasicStrings();
  }

  public String[] getDefaultBasicStrings() {
    return DEFAULT_BASIC.clone();
  }

  @Override public String toString() {
    StringBuilder s = new StringBuilder();
    for (String line: basicStrings) s.append(line).append('\n');
    // Each trace name adds one line; for example, com.cm55.gs becomes
    // log4j.logger.com.cm55.gs=trace. sendLogToServer is not written out, and both arrays must be
    // non-null here.
    for (String name: traceClasses) s.append("log4j.logger.").append(name).append("=trace\n");
    return s.toString();
  }
}
