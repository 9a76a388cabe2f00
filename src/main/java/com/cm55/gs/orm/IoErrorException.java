/*
 * Database exception for an SQL I/O failure, always tagged with the IOERROR error type.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * I/Oエラーが発生した。
 */
public class IoErrorException extends DbException {

  public IoErrorException(Database2 database, Session session, SQLException ex) {
    super(database, session, ex, ErrorType.IOERROR);
  }
}
