/*
 * Processes queued elements one at a time on a pooled thread through the subclass's process
 * method, so the caller of add never waits. add enqueues under the object lock and submits a
 * Drainer only when none is pending. The Drainer polls under the same lock and clears pendingTask
 * when it finds the queue empty.
 */
package com.cm55.util;

import java.util.LinkedList;
import java.util.concurrent.Future;

/**
 * 非同期処理をキューを介して行う。
 * キューに要素を投入すると、スレッドプール上で順に処理する。
 * 既に処理中であれば、その処理の中で続けて次の要素を処理する。
 * 投入側は処理の完了を待つ必要がなく、多数のタスクが次々に発生するようなケースで
 * 円滑な実行を促す。
 */
public abstract class AsyncQueue<T> {

  private static final boolean DEBUG = false;

  private LinkedList<T> queue = new LinkedList<T>();

  private Future<?> pendingTask;


  public synchronized void add(T e) {
    queue.add(e);
    // A running Drainer will also take this element.
    if (pendingTask != null) return;
    pendingTask = AsyncExecutor.submit(new Drainer());
  }

  protected abstract void process(T e);

  /**
   * キュー内容を全て処理する。
   */
  private class Drainer implements Runnable {
    @Override
    public void run() {
      for (;;) {
        T e;
        synchronized (AsyncQueue.this) {
          e = queue.poll();
          if (e == null) {
            // 空になったことの確認と同じ同期区間で終了を記録する
            pendingTask = null;
            return;
          }
        }
        try {
          process(e);
        } catch (RuntimeException ex) {
          // 一要素の失敗で後続の処理を止めない
          ex.printStackTrace();
        }
      }
    }
  }
}
