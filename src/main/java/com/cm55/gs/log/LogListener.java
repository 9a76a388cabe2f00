/*
 * Converts a log4j LoggingEvent into a LogEntry, which is the object ClientLogEventAppender hands
 * to its receivers.
 */
package com.cm55.gs.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.spi.LoggingEvent;

/**
 * ログ受信者に送られるログイベント。log4jのLoggingEventから作る。
 */
public class LogListener extends LogEntry {
  private static final long serialVersionUID = 1L;

  public LogListener(String prefix, String message, String[] details) {
    super(prefix, message, details);
  }

  public LogListener(LoggingEvent event) {
    // A new formatter is made per event because SimpleDateFormat is not thread-safe. The prefix is
    // the time as HH:mm:ss.SSS in the default time zone, then the level and logger name, joined by
    // single spaces. A null message becomes the text null, and details take log4j's throwable
    // lines.
    super(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(event.getTimeStamp()))
        + " " + event.getLevel() + " " + event.getLoggerName(),
        String.valueOf(event.getMessage()), event.getThrowableStrRep());
  }
}
