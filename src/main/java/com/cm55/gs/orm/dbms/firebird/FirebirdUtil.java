/*
 * Firebird helpers that create a database file through Jaybird's FBManager and change a database's
 * default character set with DDL.
 */
package com.cm55.gs.orm.dbms.firebird;

import com.cm55.gs.orm.Session;

import org.firebirdsql.management.FBManager;

/**
 * Firebird固有の操作。
 */
public class FirebirdUtil {

  /** データベースファイルをサーバ上に新規作成する */
  public static void createDatabase(String host, String path, String user, String password) throws Exception {
    FBManager manager = new FBManager();
    manager.setServer(host);
    manager.setDialect(3);
    manager.start();
    try {
      manager.createDatabase(path, user, password);
    } finally {
      // stop runs in finally, so the manager shuts down even if creation fails.
      manager.stop();
    }
  }

  /** データベースのデフォルト文字セットを設定する */
  public static void setCharset(Session session, String charset) {
    // DDLの識別子はパラメータにできない。文字セット名は英数字と_に限る
    if (!charset.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException(charset);
    session.execute("alter database set default character set " + charset);
  }
}
