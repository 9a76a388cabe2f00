/*
 * Runs a Task on AsyncExecutor and exposes its outcome as an AsyncResult, forwarding every
 * progress event through onEvent to post. The run body, getResult and cancel share state, result,
 * failure and running under this object's monitor. The run body moves the state from STARTED to
 * FINISHED or RAISED and wakes waiters, getResult blocks until that happens, and cancel fails a
 * task that never began. start must be called before cancel, because only start assigns future.
 */
package com.cm55.gs.task;

import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.AsyncExecutor;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * バックグラウンドで実行されるタスク。
 */
public class BackgroundTask<T> extends AsyncResult<T> {

  private static final Logger LOG = LogFactory2.getLogger(BackgroundTask.class);
  
  private ProgressTracker eventBus;
  private Session session;
  private Task<T> task;
  private TaskState state = TaskState.STARTED;
  private RuntimeException failure;
  private T result;
  private Future<?> future;
  private boolean running;
  
  private static enum TaskState {
    STARTED, FINISHED, RAISED
  };
  
  public BackgroundTask(Session session, Task<T> task) {
    this.session = session;
    this.task = task;
    
    eventBus = new ProgressTracker();
    // Registering on Object.class catches every event type the task posts.
    eventBus.addListener(Object.class, new Object() {
      @MethodAnnotation public void processEvent(Object event) {
        BackgroundTask.this.onEvent(event);
      }
    });
  }
  
  public void start() {
    if (LOG.isTraceEnabled()) LOG.trace("starting task");
    future = AsyncExecutor.submit(new Runnable() {
      @Override
      public void run() {
        // A task cancelled before it ran has already been marked RAISED by cancel() and is not run.
        synchronized (BackgroundTask.this) {
          // Checking the state and setting running under the same lock that cancel uses means that
          // only one of run and cancel acts on a task that has not started yet.
          if (state != TaskState.STARTED) return;
          running = true;
        }
        try {
          T r = task.execute(eventBus, session);
          if (LOG.isTraceEnabled()) LOG.trace("task finished " + r);
          synchronized (BackgroundTask.this) {
            result = r;
            state = TaskState.FINISHED;
            BackgroundTask.this.notifyAll();
          }
        } catch (RuntimeException ex) {
          if (LOG.isTraceEnabled()) LOG.trace("task raised " + ex);
          synchronized (BackgroundTask.this) {
            state = TaskState.RAISED;
            failure = ex;
            BackgroundTask.this.notifyAll();
          }
          // The exception is rethrown after being recorded, so the executor also sees the failure.
          throw ex;
        } finally {
          onStopped();
        }
      }
    });
  }
  
  /**
   * タスクの進捗イベントを、この結果の購読者に送る。
   */
  protected void onEvent(Object event) {
    post(event);
  }

  protected void onStopped() {
    if (LOG.isTraceEnabled()) LOG.trace("stopped");
    
  }

  @Override
  public synchronized T getResult() {
    for (;;) {
      switch (state) {
        case STARTED:
          try {
            // Interrupts are swallowed and the loop waits again, so only a change of state ends
            // the wait.
            wait();
          } catch (InterruptedException e) {
          }
          continue;
        case FINISHED:
          return result;
        case RAISED:
          // Every call rethrows the same stored exception object.
          throw failure;
      }
    }
  }
  
  @Override
  public void cancel() {
    // cancel(true) may interrupt a running task, but the state then stays STARTED until the task
    // itself finishes or throws.
    if (future.cancel(true)) {
      synchronized (this) {
        if (state == TaskState.STARTED && !running) {
          state = TaskState.RAISED;
          failure = new CancellationException();
          notifyAll();
        }
      }
    }
  }

}
