/*
 * Interface for log administration keyed by log id: name, enabled and trace checks, reading and
 * replacing a LogSetting, plus storage and file entries, listeners, class trees, a running flag
 * and version text.
 */
package com.cm55.gs.service;

import com.cm55.gs.log.LogListener;
import com.cm55.gs.log.LogSetting;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.util.JavaClassTree;

public interface LogService {


  String getLogName(Long logId);
  /**
   * ログが有効か。
   */
  boolean isLogEnabled(Long logId);

  boolean isTraceEnabled(Long logId);

  LogSetting getLogSetting(Long logId);

  void setLogSetting(Long logId, LogSetting logSetting);

  StorageFile getStorage();

  AsyncResult createTaskHandle(StorageFile file);

  FileInfo[] getEntries(String forLogId);

  FileInfo getEntry(String entryName);

  void addListener(LogListener listener);

  AsyncResult<Object> getDefaultSession();

  JavaClassTree getClassTree();

  JavaClassTree getLogClassTree();

  boolean isRunning();

  void setRunning(boolean running);

  String getVersionInfo();
}
