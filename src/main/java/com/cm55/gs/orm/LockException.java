/*
 * Conflict exception for a locking SQL failure, tagged with ErrorType.LOCK.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

public class LockException extends ConflictException {
  
  @SuppressWarnings("rawtypes")
  public LockException(Database2 database, Session session, SQLException ex) {
    super(database, session, ex, ErrorType.LOCK);
  }

}
