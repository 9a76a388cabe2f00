/*
 * Wraps one Db, opening sessions on it and deciding which session holds each record through a
 * LockManager that can be replaced. The dialect, value converter and error classifier accessors
 * all return the same JdbcAdapter. Record claims are serialized on this object, and background
 * work starts a BackgroundTask immediately.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.adapter.jdbc.JdbcAdapter;
import com.cm55.gs.task.BackgroundTask;
import com.cm55.gs.task.LongRunning;
import com.cm55.gs.task.Task;

/**
 * データベース。セッションを開き、セッション間でのレコードの確保をLockManagerで調停する。
 */
public class Database implements Database2 {

  private final Db db;

  /**
   * Starts as EmptyLockManager until setLockManager replaces it.
   */
  private LockManager lockManager = new LockManager.EmptyLockManager();

  public Database(Db db) {
    this.db = db;
  }

  public Db getDb() {
    return db;
  }

  public JdbcAdapter getAdapter() {
    return db.getAdapter();
  }

  /** SQL方言(接続の管理とパラメータ設定) */
  public JdbcAdapter getDialect() {
    return db.getAdapter();
  }

  /** 値の変換 */
  public JdbcAdapter getValueConverter() {
    return db.getAdapter();
  }

  public ErrorClassifier getErrorClassifier() {
    return db.getAdapter();
  }

  public String getName() {
    return db.getAdapter().getDatabasePath();
  }

  public void setLockManager(LockManager lockManager) {
    this.lockManager = lockManager;
  }

  /** レコードを確保する。他が確保していればその確保者を返し、そうでなければ確保してnull */
  public synchronized Object findRecord(Long id) {
    // Synchronized on this database, so claims from different sessions are decided one at a time.
    return lockManager.tryLock(id);
  }

  /** レコードの確保を解く */
  public synchronized void deleteRecord(Long id) {
    lockManager.unlock(id);
  }

  /** 全レコードの確保を解く */
  public synchronized void lockAll() {
    lockManager.unlockAll();
  }

  public Session getSession() {
    // Each call opens a new connection through Db.
    return db.openSession(this);
  }

  /** 接続を作り直す。プールされた接続を閉じ、次のセッションからは新しい接続になる */
  public void refresh() {
    // Same effect as clearCache: closes the adapter's pooled connections.
    db.disconnect();
  }

  public void clearCache() {
    db.disconnect();
  }

  public <T> AsyncResult<T> runTask(DbConnection session, Task<T> job) {
    // Both branches build and start a BackgroundTask from the session and job and return it right
    // away; a LongRunning job only passes through its own entry point.
    if (job instanceof LongRunning) return startLongRunning(session, (LongRunning<T>) job);
    BackgroundTask<T> task = new BackgroundTask<>(session, job);
    task.start();
    return task;
  }

  /** 長時間処理を開始する */
  public <T> AsyncResult<T> startLongRunning(DbConnection session, LongRunning<T> longRunning) {
    BackgroundTask<T> task = new BackgroundTask<>(session, longRunning);
    task.start();
    return task;
  }

  @Override
  public String toString() {
    // Shows the adapter's database path.
    return "Database(" + getName() + ")";
  }
}
