/*
 * Declares the logging calls used across these utilities, at trace, debug, info, warn and error
 * levels, plus a NullLogger that discards everything.
 */
package com.cm55.util;

public interface Logger {
  public boolean isTraceEnabled();
  
  public void trace(String e);
  public void trace(String e, Throwable t);
  
  public void info(String e);
  
  public void warn(String e);
  public void warn(String e, Throwable t);
  
  public void error(String e);
  public void error(String e, Throwable t);
  
  public void debug(String e);
  public void debugWithCause(String msg, Throwable t);
  
  /**
   * Reports trace as disabled, so callers that guard message building with isTraceEnabled, as
   * EventBus2 does, skip the string concatenation entirely.
   */
  public static class NullLogger implements Logger {
    @Override
    public boolean isTraceEnabled() { return false; }
    @Override
    public void trace(String s) {}
    @Override
    public void trace(String s, Throwable th) {}
    @Override
    public void info(String s) {}
    @Override
    public void warn(String s) {}
    @Override
    public void warn(String s, Throwable th) {}
    @Override
    public void error(String s) {}
    @Override
    public void error(String s, Throwable th) {}
    @Override
    public void debug(String s) {}
    @Override
    public void debugWithCause(String s, Throwable th) {}    
  }
  
}
