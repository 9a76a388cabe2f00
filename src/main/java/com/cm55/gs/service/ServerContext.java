/*
 * Interface for a server that holds objects by Long id alongside a persistence database, exposes
 * the task callback hub, log service and default session, and tracks whether terminals are online,
 * busy or connected. It also covers log settings, temporary storage, long-running tasks, file
 * listing and logging by terminal name. Its four default methods return getPersistence,
 * getSettings or this, so an implementation supplies only the abstract methods.
 */
package com.cm55.gs.service;

import com.cm55.gs.log.LogSetting;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.orm.Database2;
import com.cm55.util.ETimestamp;
import com.cm55.util.JavaClassTree;

import java.util.Set;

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

  /** データベース。{@link #getPersistence()}と同じ */
  default Database2 getDatabase() {
    return getPersistence();
  }

  /** データベース。{@link #getPersistence()}と同じ */
  default Database2 getDb() {
    return getPersistence();
  }

  /** サーバ側の操作。このコンテキスト自身が受け持つ */
  default ServerContext getRemote() {
    return this;
  }

  /** ログ・ファイルのサービス。{@link #getSettings()}と同じ */
  default LogService getService() {
    return getSettings();
  }

  boolean isTerminalOnline(Long terminalId);

  /** 端末として接続する。接続できればその端末に確定しtrue */
  boolean connectTerminal(Long terminalId);

  /** サーバの警告イベント(LogEvent)を受け取る。cancelするまで */
  AsyncResult<LogEvent> listenEvents();

  boolean isTerminalBusy(Long terminalId);

  LogSetting getLogSetting(Long targetId);

  void setLogSetting(Long targetId, LogSetting logSetting);

  StorageFile getTempTable();

  AsyncResult openLongRunner(StorageFile temp);

  FileInfo[] listFiles(String dir);

  void log(ETimestamp dateTime, String message, String[] terminalName);

  JavaClassTree getClassTree();
}
