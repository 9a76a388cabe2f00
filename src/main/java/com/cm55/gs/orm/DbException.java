/*
 * Unchecked exception carrying the database, session and classified ErrorType of a failed SQL
 * call. The static raise methods ask the database's ErrorClassifier to classify the SQLException
 * and throw the matching subclass, such as LockException for LOCK or DuplicatedException for
 * DUPLICATED. Callers can therefore catch by exception type instead of inspecting SQL state
 * themselves.
 */
package com.cm55.gs.orm;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.sql.SQLException;

public class DbException extends RuntimeException {

  private static final Logger log = LogFactory2.getLogger(DbException.class);

  private static final long serialVersionUID = 1L;

  /**
   * Both references are transient, so after serialization database and session come back null
   * while type is kept.
   */
  protected transient Database2 database = null;

  protected transient Session session = null;

  public Database2 getDatabase() {
    return database;
  }

  public Session getSession() {
    return session;
  }

  protected ErrorType type = ErrorType.UNKNOWN;

  public enum ErrorType {
    UNKNOWN, LOCK, INTEG, DUPLICATED, NOTVALID, REMOTE, LOGINFAILED, IOERROR
  };

  public ErrorType getType() {
    return type;
  }

  protected DbException(Database2 database, Session session, SQLException ex, ErrorType type) {
    this.database = database;
    this.session = session;
    this.initCause(ex);
    this.type = type;
  }

  /**
   * Wraps a non-database exception with type left at UNKNOWN; the assertion rejects wrapping one
   * DbException inside another.
   */
  public DbException(Exception ex) {
    assert !(ex instanceof DbException);
    this.initCause(ex);
  }

  protected DbException(Exception ex, ErrorType type) {
    this.initCause(ex);
    this.type = type;
  }


  /**
   * Takes the database from the session, so the thrown exception records both.
   */
  public static void raise(Session session, SQLException ex) {
    raise(session.getDatabase(), session, ex);
  }

  public static void raise(Database2 database, SQLException ex) {
    raise(database, null, ex);
  }

  /**
   * Logs its inputs at trace level, classifies the exception once and throws the type matching the
   * result, carrying database, session and cause.
   */
  private static void raise(Database2 database, Session session, SQLException ex) {
    if (log.isTraceEnabled()) log.trace("raise " + database + "," + session + "," + ex);

    switch (database.getErrorClassifier().classify(ex)) {
      case UNKNOWN:
        throw new DbException(database, session, ex, ErrorType.UNKNOWN);

      case LOCK:
        throw new LockException(database, session, ex);

      case INTEG:
        throw new ForeignKeyException(database, session, ex);

      case DUPLICATED:
        throw new DuplicatedException(database, session, ex);

      case NOTVALID:
        throw new NotValidException(database, session, ex);

      case LOGINFAILED:
        throw new LoginFailedException(database, session, ex);

      case IOERROR:
        throw new IoErrorException(database, session, ex);

      default:
        assert false;
        return;
    }
  }
}
