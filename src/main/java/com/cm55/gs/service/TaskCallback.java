/*
 * Receiver for a task's start, per-handle events and completion.
 */
package com.cm55.gs.service;

public interface TaskCallback {
  void onStart();
  void dispatchEvent(long handleId, Object event);
  void onComplete();
}
