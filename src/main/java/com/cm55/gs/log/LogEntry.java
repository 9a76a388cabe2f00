/*
 * Holds one displayable log line: a prefix, a message and optional stack-trace lines, all public
 * and serializable together.
 */
package com.cm55.gs.log;

import java.io.Serializable;

/**
 * ログ画面に表示するログ一件。先頭部分（時刻・レベル・ロガー名）、メッセージ、詳細行（例外のスタックトレース）。
 */
public class LogEntry implements Serializable {
  private static final long serialVersionUID = 1L;

  public String prefix;
  public String message;
  /** 詳細行。無ければnull */
  public String[] details;

  public LogEntry(String prefix, String message, String[] details) {
    this.prefix = prefix;
    this.message = message;
    this.details = details;
  }

  @Override public String toString() {
    // The detail lines are left out of this text.
    return prefix + " " + message;
  }
}
