/*
 * Opens Jaybird connections from the host, port, path and credential fields and keeps released
 * connections in a list for reuse. It also converts values both ways between JDBC and the EDate,
 * ETime, ETimestamp and NumberSource types. getConnection, releaseConnection and closeAll share
 * that list and lock on it. setParameter and getValue take zero-based indexes. classify maps
 * Firebird error codes found anywhere in an exception chain to DbException error types.
 */
package com.cm55.gs.orm.adapter.jdbc;

import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.ErrorClassifier;
import com.cm55.gs.orm.NumberSource;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.firebirdsql.jdbc.FirebirdConnection;

/**
 * Jaybird(JDBC)によるFirebirdへの接続。接続を作成してプールし、
 * Java側の値(EDate等)とJDBCの値を相互に変換し、SQL例外を分類する。
 */
public abstract class JdbcAdapter implements ErrorClassifier {

  private static final Log log = LogFactory.getLog(JdbcAdapter.class);

  /** Firebirdのデフォルトポート */
  public static final int DEFAULT_PORT = 3050;

  protected String host = "localhost";
  protected int port = DEFAULT_PORT;
  protected String databasePath;
  protected String userName;
  protected String password;
  protected String encoding;
  /**
   * Applied only when a new connection is opened; a connection taken from the pool keeps the level
   * it already has.
   */
  protected int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;

  /** 接続ごとに setTransactionParameters で与える分離レベルと、そのトランザクションパラメータ(isc_tpb_*) */
  protected int wireType;
  /**
   * Empty by default, which makes getConnection skip setTransactionParameters.
   */
  protected int[] wireProtocols = new int[0];

  /** 再利用待ちの接続 */
  private final List<Connection> pool = new ArrayList<Connection>();

  /**
   * The settings are read only when getConnection opens a new connection, so changing them does
   * not affect connections that are already open or pooled.
   */
  public void setHost(String host) { this.host = host; }
  public String getHost() { return host; }
  public void setPort(int port) { this.port = port; }
  public void setDatabasePath(String path) { this.databasePath = path; }
  public String getDatabasePath() { return databasePath; }
  public void setUserName(String userName) { this.userName = userName; }
  public String getUserName() { return userName; }
  public void setPassword(String password) { this.password = password; }
  public String getPassword() { return password; }
  public void setEncoding(String encoding) { this.encoding = encoding; }
  public String getEncoding() { return encoding; }
  public void setTransactionIsolation(int level) { this.transactionIsolation = level; }

  public void setWireOptions(int type, int[] protocols) {
    this.wireType = type;
    // The array is cloned, so later changes by the caller do not alter what new connections
    // receive; a null protocols array throws NullPointerException.
    this.wireProtocols = protocols.clone();
  }

  /** JDBC URL */
  public String getUrl() {
    return "jdbc:firebirdsql://" + host + ":" + port + "/" + databasePath;
  }

  /** 接続を取得する。プールに空きがあればそれを使う */
  public Connection getConnection() throws SQLException {
    synchronized (pool) {
      // Takes from the end of the list, so the most recently released connection is reused first;
      // closed connections are dropped and the loop tries the next one.
      while (!pool.isEmpty()) {
        Connection conn = pool.remove(pool.size() - 1);
        if (!conn.isClosed()) return conn;
      }
    }
    // Reached only when the pool gave no open connection; the lock is already released, so opening
    // the connection does not hold up other threads using the pool.
    Properties props = new Properties();
    // userName and password must be set, because Properties rejects null values with
    // NullPointerException.
    props.setProperty("user", userName);
    props.setProperty("password", password);
    if (encoding != null) props.setProperty("encoding", encoding);
    if (log.isTraceEnabled()) log.trace("connect " + getUrl() + " wire " + wireType + " " + Arrays.toString(wireProtocols));
    Connection conn = DriverManager.getConnection(getUrl(), props);
    // Autocommit is off, so work on these connections ends only with an explicit commit or
    // rollback.
    conn.setAutoCommit(false);
    // unwrap reaches the Jaybird-specific call, which runs only when protocols were given.
    if (wireProtocols.length > 0) conn.unwrap(FirebirdConnection.class).setTransactionParameters(wireType, wireProtocols);
    conn.setTransactionIsolation(transactionIsolation);
    return conn;
  }

  /** 接続を返す。reuseなら再利用のためにプールし、そうでなければ閉じる */
  public void releaseConnection(Connection conn, boolean reuse) {
    try {
      // A closed connection is never pooled, and with reuse false even an open connection is
      // closed.
      if (reuse && !conn.isClosed()) {
        synchronized (pool) {
          pool.add(conn);
        }
        return;
      }
      conn.close();
    } catch (SQLException ex) {
      log.warn("could not release connection", ex);
    }
  }

  /** プールされた接続をすべて閉じる */
  public void closeAll() {
    synchronized (pool) {
      for (Connection conn : pool) {
        try {
          conn.close();
        } catch (SQLException ex) {
          log.warn("could not close connection", ex);
        }
      }
      pool.clear();
    }
  }

  /** パラメータを設定する。indexは0から */
  public void setParameter(PreparedStatement stmt, int index, Object value) throws SQLException {
    int i = index + 1;
    // NumberSource is unwrapped first, so a null number reaches the setNull branch.
    if (value instanceof NumberSource) value = ((NumberSource) value).getNumber();
    // Index 0 becomes JDBC parameter 1. Booleans are bound as integers, so true becomes setInt(i,
    // 1), and types not listed here fall through to setObject.
    if (value == null) stmt.setNull(i, Types.NULL);
    else if (value instanceof EDate) stmt.setDate(i, ((EDate) value).toSqlDate());
    else if (value instanceof ETime) stmt.setTime(i, ((ETime) value).toSqlTime());
    else if (value instanceof ETimestamp) stmt.setTimestamp(i, ((ETimestamp) value).toSqlTimestamp());
    else if (value instanceof Boolean) stmt.setInt(i, ((Boolean) value) ? 1 : 0);
    else if (value instanceof byte[]) stmt.setBytes(i, (byte[]) value);
    else if (value instanceof String) stmt.setString(i, (String) value);
    else stmt.setObject(i, value);
  }

  /**
   * 現在行の値を取得する。indexは0から。
   * 日付時刻はEDate/ETime/ETimestamp、小数部の無いNUMERICはLong、int範囲のBIGINTはInteger、blobはbyte[]、テキストblobはStringになる。
   */
  public Object getValue(ResultSet rs, int index, int sqlType) {
    int i = index + 1;
    try {
      Object value;
      switch (sqlType) {
        case Types.DATE: {
          java.sql.Date d = rs.getDate(i);
          return d == null ? null : new EDate(d);
        }
        case Types.TIME: {
          java.sql.Time t = rs.getTime(i);
          return t == null ? null : new ETime(t);
        }
        case Types.TIMESTAMP: {
          java.sql.Timestamp t = rs.getTimestamp(i);
          return t == null ? null : new ETimestamp(t);
        }
        // Primitive getters return 0 for SQL NULL, so these cases break out to the wasNull check
        // after the switch instead of returning.
        case Types.SMALLINT:
        case Types.TINYINT:
          value = rs.getShort(i);
          break;
        case Types.INTEGER:
          value = rs.getInt(i);
          break;
        case Types.BIGINT: {
          // COUNTやSUM(integer)の結果。int範囲なら旧版のFirebirdと同じくIntegerとする
          long v = rs.getLong(i);
          // wasNull must follow getLong, which returns 0 for NULL.
          if (rs.wasNull()) return null;
          // The int cast gives back the same value only within int range: 5 returns Integer 5,
          // while 3000000000 casts to -1294967296, differs, and is returned as Long.
          return v == (int) v ? (Object) (int) v : (Object) v;
        }
        case Types.NUMERIC:
        case Types.DECIMAL: {
          BigDecimal d = rs.getBigDecimal(i);
          if (d == null) return null;
          // A scale of zero or less means there is no fraction: 120 returns Long 120, while 12.50
          // (scale 2) stays BigDecimal.
          return d.scale() <= 0 ? (Object) d.longValue() : d;
        }
        case Types.REAL:
        case Types.FLOAT:
          value = rs.getFloat(i);
          break;
        case Types.DOUBLE:
          value = rs.getDouble(i);
          break;
        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
          // These getters already return null for NULL, so no wasNull check is needed.
          return rs.getBytes(i);
        case Types.CLOB:
        case Types.LONGVARCHAR:
          return rs.getString(i);
        default:
          return rs.getObject(i);
      }
      return rs.wasNull() ? null : value;
    } catch (SQLException ex) {
      // The SQLException is rethrown unchecked as DbException, so callers of getValue need no
      // throws clause.
      throw new DbException(ex);
    }
  }

  /** Firebirdのエラーコード(ISC)による分類 */
  public DbException.ErrorType classify(SQLException ex) {
    // Walks the whole getNextException chain. The first exception with a listed code decides the
    // type, and UNKNOWN is returned only when no code in the chain matches.
    for (SQLException e = ex; e != null; e = e.getNextException()) {
      switch (e.getErrorCode()) {
        case 335544345: // lock_conflict
        case 335544336: // deadlock
        case 335544451: // update_conflict
        case 335544878: // concurrent_transaction
          return DbException.ErrorType.LOCK;
        case 335544466: // foreign_key
        case 335544838: // foreign_key_target_doesnt_exist
        case 335544839: // foreign_key_references_present
          return DbException.ErrorType.INTEG;
        case 335544349: // no_dup
        case 335544665: // unique_key_violation
          return DbException.ErrorType.DUPLICATED;
        case 335544347: // not_valid
        case 335544558: // check_constraint
          return DbException.ErrorType.NOTVALID;
        case 335544472: // login
          return DbException.ErrorType.LOGINFAILED;
        case 335544344: // io_error
        case 335544721: // network_error
          return DbException.ErrorType.IOERROR;
      }
    }
    return DbException.ErrorType.UNKNOWN;
  }
}
