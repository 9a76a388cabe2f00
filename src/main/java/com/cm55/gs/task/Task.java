/*
 * Unit of work run in the background; it receives a progress tracker for its events and a session.
 */
package com.cm55.gs.task;

import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressTracker;

import java.io.Serializable;

public interface Task<T> extends Serializable {
  
  public T execute(ProgressTracker eventBus, Session session);

}
