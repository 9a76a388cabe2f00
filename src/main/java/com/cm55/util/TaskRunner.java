/*
 * Runs a Runnable in a way chosen by the implementation.
 */
package com.cm55.util;

/**
 * Runnableを実行する
 */
public interface TaskRunner {
  void execute(Runnable r);
}
