package com.cm55.gs.service;

import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.orm.Database2;

import java.util.Set;

/**
 * One server's object registry, persistence and settings.
 */
public interface ServerContext {

  TaskCallbackHub getTaskCallbacks();
  
  boolean hasObject(Long id);
  
  void setPersistence(Database2 persistence);
  
	Database2 getPersistence();
  
	Set<Long>getIds();
  
	Object getObject(Long id);
	
	void removeObject(Long id);
	
  /** 永続情報を全部フラッシュする。 */
  void flush();
  
  LogService getSettings();
  
  AsyncResult<Object> getDefaultSession();
  
  void close();
}
