/*
 * Signals a unique-constraint violation, with the type always set to DUPLICATED.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * 一意制約違反（重複）。
 */
public class DuplicatedException extends DbException {

  public DuplicatedException(Database2 database, Session session, SQLException ex) {
    super(database, session, ex, ErrorType.DUPLICATED);
  }
}
