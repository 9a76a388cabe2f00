/*
 * Log4j appender that prints each event to standard error itself instead of through the writer
 * WriterAppender normally uses. Only the no-argument constructor yields an instance; it installs a
 * writer that discards all text, keeping WriterAppender supplied with a writer. The overridden
 * subAppend then writes the formatted line, any stack-trace lines and the throwable details
 * straight to System.err.
 */
package com.cm55.gs.term.log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.log4j.Layout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * ログを標準エラー出力へ書き出すAppender。
 */
public class LogAppender extends WriterAppender {

  /**
   * When true, the constructor and subAppend also print trace lines to standard output.
   */
  private static boolean DEBUG = false;

  public LogAppender() {
    if (DEBUG) System.out.println("ServerAppender");
    setWriter(new Writer() {
      @Override
      public void write(char[] cbuf, int off, int len) throws IOException {
        
      }
      @Override
      public void flush() throws IOException {}
      @Override
      public void close() {
        System.err.println("closing Writer...");
      }
      
    });
  }
  
  /**
   * Both constructors that take a layout and a destination throw, so the appender can only be
   * created bare and given its layout afterwards, for example through setLayout.
   */
  public LogAppender(Layout layout, OutputStream os) {
    throw new UnsupportedOperationException("not supported");
  }
  
  public LogAppender(Layout layout, Writer writer) {
    throw new UnsupportedOperationException("not supported");
  }
  
  /**
   * Per event, output goes in this order: the layout-formatted line, each throwable string line
   * indented by four spaces, the ThrowableInformation object, then its throwable's class when
   * present. The layout field must be set before events arrive, since format is called on it
   * directly.
   */
  protected void subAppend(LoggingEvent event)
  {
    if (DEBUG) System.out.println("subAppend " + event);
    String line = layout.format(event);
    System.err.println("" +line);
    String th[] = event.getThrowableStrRep();
    if (th != null) {
      for (String s:th) {
        System.err.println("    " + s);
      }
    }
    ThrowableInformation info = event.getThrowableInformation();
    System.err.println(info);
    if (info != null) {
      System.err.println(info.getThrowable().getClass());
    }
  }
  
}
