/*
 * Adapts log4j 1.2 loggers to the LogFactory2 Logger interface: each lookup by class or by name
 * wraps the log4j logger of that name in a small object that delegates every call.
 */
package com.cm55.gs.log;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * {@link LogFactory2}のロガーをlog4jのロガーで作る。{@link LogBootstrap#init()}が登録する。
 */
public class Log4jLogProvider implements LogFactory2.LogProvider {

  @Override
  public Logger getLogger(Class<?> clazz) {
    // Uses the fully qualified class name, so a class and getLoggerByName with the same string
    // share one log4j logger and its level.
    return getLoggerByName(clazz.getName());
  }

  @Override
  public Logger getLoggerByName(String name) {
    // A new wrapper is made on every call, while log4j itself returns the same logger for the same
    // name.
    return new Log4jLogger(org.apache.log4j.Logger.getLogger(name));
  }

  /** log4jのロガーへ渡す */
  private static class Log4jLogger implements Logger {
    private final org.apache.log4j.Logger logger;

    Log4jLogger(org.apache.log4j.Logger logger) {
      this.logger = logger;
    }

    @Override public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    @Override public void trace(String s) { logger.trace(s); }
    @Override public void trace(String s, Throwable t) { logger.trace(s, t); }
    @Override public void info(String s) { logger.info(s); }
    @Override public void warn(String s) { logger.warn(s); }
    @Override public void warn(String s, Throwable t) { logger.warn(s, t); }
    @Override public void error(String s) { logger.error(s); }
    @Override public void error(String s, Throwable t) { logger.error(s, t); }
    @Override public void debug(String s) { logger.debug(s); }
    /**
     * Maps to log4j debug with a throwable attached.
     */
    @Override public void debugWithCause(String s, Throwable t) { logger.debug(s, t); }
  }
}
