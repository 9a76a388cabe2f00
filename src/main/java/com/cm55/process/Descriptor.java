/*
 * Writes a small startup script into a working folder and starts it without waiting. The script
 * sleeps for a given number of seconds and then runs the current JVM's java binary with a
 * caller-supplied argument string. setWorkDir must be called before prepare(), and prepare()
 * before execute(), which throws IllegalStateException otherwise. The argument string defaults to
 * empty and the delay to zero.
 */
package com.cm55.process;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Javaの別プロセスを遅れて起動する指示。
 * prepare()で作業フォルダに起動スクリプトを書き，execute()でそれを切り離して起動する。
 * スクリプトはdelay秒待ってから「java コマンドライン」を実行するので，呼び出し元が終了した後に新しいプロセスが始まる。
 */
public class Descriptor {

  /**
   * A backslash separator is taken to mean Windows; this flag chooses both the script's name and
   * content and the way it is started.
   */
  private static final boolean WINDOWS = File.separatorChar == '\\';

  private File workDir;
  private String commandLine = "";
  private int delay;
  private File script;

  public void setWorkDir(File workDir) {
    this.workDir = workDir;
  }

  /** javaコマンドに渡す引数 */
  public void setCommandLine(String commandLine) {
    this.commandLine = commandLine;
  }

  /** 起動までの秒数 */
  public void setDelay(int seconds) {
    this.delay = seconds;
  }

  /** 起動スクリプトを書く */
  public void prepare() throws IOException {
    if (!workDir.isDirectory() && !workDir.mkdirs()) throw new IOException("Can't create " + workDir);
    script = new File(workDir, WINDOWS ? "start.bat" : "start.sh");
    // Uses the running JVM's java.home, so the new process runs on the same Java as the caller
    // rather than whatever java is on the PATH.
    String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
    PrintWriter w = new PrintWriter(script);
    try {
      if (WINDOWS) {
        w.println("@echo off");
        w.println("timeout /t " + delay + " /nobreak > nul");
      } else {
        w.println("#!/bin/sh");
        w.println("sleep " + delay);
      }
      // Only the java path is quoted, to survive spaces in java.home; commandLine is written
      // verbatim, so callers quote their own arguments. E.g. on Unix with delay 3 the script is
      // '#!/bin/sh', 'sleep 3', then the java line.
      w.println("\"" + java + "\" " + commandLine);
    } finally {
      w.close();
    }
    script.setExecutable(true);
  }

  /** prepare()したスクリプトを起動する。終了は待たない */
  public void execute() throws IOException {
    if (script == null) throw new IllegalStateException("not prepared");
    ProcessBuilder builder = WINDOWS
        ? new ProcessBuilder("cmd", "/c", "start", "", script.getPath())
        : new ProcessBuilder("sh", script.getPath());
    builder.directory(workDir);
    builder.start();
  }
}
