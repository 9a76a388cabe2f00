/*
 * Signals a failed login, with the type set to LOGINFAILED and the session kept for the handler.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * ユーザ名あるいはパスワードが違うため、ログインできない。
 */
public class LoginFailedException extends DbException {

  public LoginFailedException(Database2 database, Session session, SQLException ex) {
    super(database, session, ex, ErrorType.LOGINFAILED);
  }
}
