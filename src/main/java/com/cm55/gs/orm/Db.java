/*
 * Opens sessions on one database, taking a fresh connection from the JdbcAdapter for each and
 * binding it to the owning Database.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.adapter.jdbc.JdbcAdapter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 1つのデータベースへの接続元。アダプタから接続を得てセッションを開く。
 */
public class Db {

  private final JdbcAdapter adapter;

  public Db(JdbcAdapter adapter) {
    this.adapter = adapter;
  }

  public JdbcAdapter getAdapter() {
    return adapter;
  }

  /** 新しい接続によるセッションを開く */
  public DbConnection openSession(Database database) {
    Connection conn;
    try {
      conn = adapter.getConnection();
    } catch (SQLException ex) {
      // Errors go to DbException.raise with the database; if raise returns, the caller gets null.
      DbException.raise(database, ex);
      return null;
    }
    DbConnection session = new DbConnection(conn);
    session.setDatabase(database);
    return session;
  }

  /** プールされた接続を閉じる */
  public void disconnect() {
    // Closes all pooled connections so later sessions get new ones.
    adapter.closeAll();
  }
}
