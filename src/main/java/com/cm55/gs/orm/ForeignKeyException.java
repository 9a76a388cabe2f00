/*
 * Signals a referential-integrity violation, with the type always set to INTEG.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * 参照整合性違反（外部キー）。
 */
public class ForeignKeyException extends DbException {

  public ForeignKeyException(Database2 database, Session session, SQLException ex) {
    super(database, session, ex, ErrorType.INTEG);
  }
}
