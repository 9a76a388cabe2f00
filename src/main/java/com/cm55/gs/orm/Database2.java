/*
 * Defines what a database handle offers (naming, record lookup and deletion, locking, sessions and
 * cache control), with defaults built on getSession, clearCache and the error classifier.
 */
package com.cm55.gs.orm;

public interface Database2
{
	public ErrorClassifier getErrorClassifier();
	  
	public String getName();
	
  public void setLockManager(LockManager lockManager);
  
	public Object findRecord(Long id);
	
	public void deleteRecord(Long id);

	public void lockAll();
	  
	public Session getSession();

	/** getSessionと同じ */
	default Session openSession() {
	  return getSession();
	}

	/** 接続を閉じる(次のセッションは新しい接続になる) */
	default void disconnect() {
	  clearCache();
	}

	/** データベースの所有者(接続ユーザ)名 */
	default String getOwnerName() {
	  return getErrorClassifier().getUserName();
	}
	
	public void refresh();
	
	public void clearCache();
	
}
