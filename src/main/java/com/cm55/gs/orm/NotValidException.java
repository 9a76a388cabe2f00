/*
 * Database exception wrapping an SQLException, tagged with ErrorType.NOTVALID.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

public class NotValidException extends DbException {
  
  @SuppressWarnings("rawtypes")
  public NotValidException(Database2 database, Session session, SQLException ex) {
    super(database, session, ex, ErrorType.NOTVALID);
  }

}
