/*
 * Routes task callbacks to AsyncResult handles registered by id: dispatchEvent looks up the handle
 * and fires the event, and onComplete runs the completion action. With an executor set, both run
 * through it; otherwise they run on the calling thread while the hub's lock is held.
 */
package com.cm55.gs.service;

import com.cm55.gs.orm.AsyncResult;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TaskRunner;

import java.util.WeakHashMap;

public class TaskCallbackHub implements TaskCallback{

  private static final Logger log = LogFactory2.getLogger(TaskCallbackHub.class);
  
  private TaskRunner executor;
  
  public void onStart() {
    if (log.isTraceEnabled()) log.trace("Hello from Server");
  }
  /**
   * Keys are held weakly, so an entry may vanish once nothing else references its Long key; an
   * event for an id with no entry is dropped.
   */
  private WeakHashMap<Long,AsyncResult<?>>pendingHandles = new WeakHashMap<>();
  
  public synchronized <T> void registerTaskHandle(long handleId, AsyncResult<T>taskHandle) {
    if (log.isTraceEnabled()) log.trace("registerTaskHandle "+handleId+", "+taskHandle);
    pendingHandles.put(handleId, taskHandle);
  }
  
  public synchronized void setExecutor(TaskRunner value) {
    executor = value;
  }
  
  public synchronized void dispatchEvent(long handleId, Object event) {
    if (log.isTraceEnabled()) log.trace("calledbackkEvent " + handleId + "," + event);
    AsyncResult<?> taskHandle = pendingHandles.get(handleId);
    if (taskHandle == null) return;
    if (executor  == null) {
      taskHandle.fireEvent(event);
      return;
    }
    executor.execute(new Runnable() { public void run() {
      taskHandle.fireEvent(event);
    }});
  }

  private Runnable completionAction;
  public synchronized void setCompletionAction(Runnable runnable) {
    completionAction = runnable;
  }
  
  public synchronized void onComplete() {
    if (executor == null) {
      // setCompletionAction must come first, since a null action throws here or inside the
      // executor.
      completionAction.run();
    } else {
      executor.execute(new Runnable() { public void run() {
        completionAction.run();
      }});
    }
  }
  
}
