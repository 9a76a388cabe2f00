/*
 * Drains a process's standard output and standard error line by line on background tasks, passing
 * each line to onOutputLine or onErrorLine. Each StreamPump starts reading as soon as it is built
 * and counts down its latch at end of stream or on a read error. flush waits for both pumps when
 * the process has exited, then closes the streams and drops the pumps. ConsoleOutput echoes lines
 * to the console; BufferedOutput collects them and flushes before returning the text.
 */
package com.cm55.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

/**
 * プロセス起動時の標準出力、および標準エラー出力をプロセスから読み取り、一行ごとに処理する。
 */
public abstract class ProcessOutputHandler {
  
  private static final Logger log = LogFactory2.getLogger(ProcessOutputHandler.class);

  private Process process;
  
  private StreamPump errorPump;
  private StreamPump outputPump;
  
  public ProcessOutputHandler(Process process) {
    this.process = process;
    errorPump= new StreamPump(process.getErrorStream()) { protected void output(String line) {
      onErrorLine(line);
    }};
    outputPump = new StreamPump(process.getInputStream()) { protected void output(String line) {
      onOutputLine(line);
    }};
  }
  
  private static abstract class StreamPump {    
    private InputStream in;
    private final CountDownLatch done = new CountDownLatch(1);
    private StreamPump(InputStream in) {
      this.in = in;
      // Reading starts in the constructor, so subclass fields may still be unset when the first
      // line arrives. This is why BufferedOutput creates its buffers on first use.
      AsyncExecutor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (;;) {
              String line = reader.readLine();
              // readLine returns null at end of stream, which ends the task; an IOException, such
              // as one after close, ends it the same way.
              if (line == null) return;
              output(line);
            }
          } catch (IOException ex) {
          } finally {
            // Counting down in finally keeps await from blocking forever when reading fails.
            done.countDown();
          }
        }
      });
    }
    protected abstract void output(String line);
    void await() {
      try {
        done.await();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    void close() {
      try {
        in.close();
      } catch (IOException ex) {}
    }
  }
  
  /**
   * ストリームのクローズ処理。
   */
  public void flush() {
    if (errorPump != null) {
      // Waits only once the process has exited, so its streams will reach end of stream; while the
      // process still runs, the stream is closed at once and unread lines are not delivered.
      // Setting the pump to null makes repeat calls do nothing.
      if (!process.isAlive()) errorPump.await();
      errorPump.close();
      errorPump = null;
    }
    if (outputPump != null) {
      if (!process.isAlive()) outputPump.await();
      outputPump.close();
      outputPump = null;
    }
  }
  
  protected abstract void onOutputLine(String line);
  protected abstract void onErrorLine(String line);
  
  public static class ConsoleOutput extends ProcessOutputHandler {
    public ConsoleOutput(Process process) {
      super(process);
    }
    @Override
    protected void onOutputLine(String line) {
      System.out.println(line);
    }
    @Override
    protected void onErrorLine(String line) {
      System.err.println(line);
    }
  }
  
  public static class BufferedOutput extends ProcessOutputHandler {

    private StringBuilder stdoutBuffer;
    private StringBuilder stderrBuffer;
    
    public BufferedOutput(Process process) {
      super(process);
    }
    
    /**
     * Synchronized because lines arrive on the pump threads while getStdout and getStderr read the
     * buffers from the caller's thread. Standard output lines are also echoed to System.out;
     * standard error lines are not.
     */
    @Override
    synchronized protected void onOutputLine(String line) {
      System.out.println("" + line);
      if (stdoutBuffer == null) stdoutBuffer = new StringBuilder();
      stdoutBuffer.append(line + "\n");
    }
    @Override
    synchronized protected void onErrorLine(String line) {
      if (stderrBuffer == null) stderrBuffer = new StringBuilder();
      stderrBuffer.append(line + "\n");
    }
    
    /**
     * Returns an empty string when no line was received.
     */
    public String getStdout() {
      flush();
      synchronized (this) {
        return stdoutBuffer == null ? "" : stdoutBuffer.toString();
      }
    }
    
    public String getStderr() {
      flush();
      synchronized (this) {
        return stderrBuffer == null ? "" : stderrBuffer.toString();
      }
    }
  }
  
}
