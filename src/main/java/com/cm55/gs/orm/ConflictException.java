/*
 * Signals a SQL failure that was classified as a conflict with another session's update.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * 他のセッションと更新が競合した。
 */
public class ConflictException extends DbException {

  protected ConflictException(Database2 database, Session session, SQLException ex, ErrorType type) {
    super(database, session, ex, type);
  }
}
