/*
 * Lets each database type classify SQL errors, issue new record IDs per table number, and expose
 * the user name, password and path it connects with.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * DBMSごとの違いを吸収する。SQL例外の分類、IDの生成、接続情報の提供を行う。
 */
public interface ErrorClassifier {

  /** SQL例外の種類を判定する */
  DbException.ErrorType classify(SQLException ex);

  /** 指定テーブル番号のレコードに対する新しいIDを生成する */
  Long nextId(Session session, int tableNumber) throws SQLException;

  String getUserName();

  String getPassword();

  String getDatabasePath();
}
