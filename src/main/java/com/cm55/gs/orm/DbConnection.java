/*
 * Wraps one JDBC connection as a database session. Every query, update and procedure call goes
 * through prepareStatement, which rewrites '?', '[' and quoted literals into PreparedStatement
 * parameters and binds them through the database dialect. Transactions use a stack of JDBC
 * savepoints, each carrying a ChangeHistory that collects record insert, update and delete
 * notices; rootCache collects those made while no savepoint is open. Ids claimed through
 * claimRecord are kept in pendingIds and handed back to the lock manager on every commit or
 * rollback. setDatabase must be called before use, and once close or an OutOfMemoryError releases
 * the connection, conn is null and no further SQL can run.
 */
package com.cm55.gs.orm;

import com.cm55.gs.task.Task;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;
import java.lang.reflect.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * 必要なstorageクラスは接続から取得する。
 * 同一DBConnection内における1つのレコードオブジェクトは接続によって同一である。
 * 
 */
public final class DbConnection extends SessionBase implements Session {

  /** 接続ログ */
  private static final Logger connectionLog = LogFactory2
      .getLoggerByName(DbConnection.class + "####");

  /** クラスログ */
  private static final Logger classLog = LogFactory2.getLogger(DbConnection.class);

  /** DBオブジェクト */
  private Database database;

  /** JDBCコネクション */
  private Connection conn;

  /** rootCacheオブジェクト */
  private ChangeHistory rootCache = new ChangeHistory();

  /**
   * Ids this connection claimed because the lock manager had no record for them. commit and
   * rollback delete each one from the lock manager.
   */
  private Set<Long> pendingIds = new HashSet<Long>();

  /**
   * Holds the call stack from construction, so finalize can print where a connection that was
   * never closed came from.
   */
  private Exception creationStack;

  /**
   * DB接続を生成する。
   * 
   * @param conn JDBCコネクション
   */
  public DbConnection(Connection conn) {
    // The exception is only created, never thrown, so that it captures the creating call stack.
    creationStack = new Exception("dump stack");
    if (connectionLog.isTraceEnabled()) {
      connectionLog.trace("DBConnection");
    }
    this.conn = conn;
  }

  /**
   * The constructor leaves database null, so this must run before anything that reaches the lock
   * manager, the dialect, the session or runTask.
   */
  void setDatabase(Database database) {
    this.database = database;
  }
  
  public Database getDatabase() {
    return this.database;
  }

  private Connection getJdbcConnection() {
    return conn;
  }

  /**
   * Returns whatever the lock manager already holds for the id. Otherwise it records the id as
   * pending and returns null, and the claim lasts until the next commit or rollback.
   */
  public Object claimRecord(Long id) {
    Object locker = getLockManager().findRecord(id);
    if (locker != null) return locker;
    pendingIds.add(id);    
    return null;
  }
  
  /**
   * Replaces the set instead of clearing it, after each pending id has been deleted from the lock
   * manager.
   */
  private void releasePending() {
    for (Long id: pendingIds) {
      getLockManager().deleteRecord(id);
    }
    pendingIds = new HashSet<Long>();
  }

  /**
   * The Database object itself serves as the lock manager.
   */
  public Database2 getLockManager() {
    return database;
  }

  public Session getSession() {
    return database.getSession();
  }
  
  /**
   * Returns at once on a second call, because releaseConnection sets conn to null. Uncommitted
   * work and pending claims are rolled back before the connection goes back to the dialect with
   * reuse set to true.
   */
  public synchronized void close() {
    if (conn == null) return;
    if (classLog.isTraceEnabled()) {
      classLog.trace("close");
    }
    rollback();
    releaseConnection(true);
  }

  /**
   * Runs only for a connection that was never closed. It prints the creation stack and releases
   * the connection with reuse false, without rolling back.
   */
  @Override
  protected synchronized void finalize() throws Throwable {
    if (conn != null) {
      System.err.println("You forgot close DBConnection ");
      creationStack.printStackTrace();
      releaseConnection(false);
    }
    super.finalize();
  }

  /**
   * Setting conn to null makes later calls here and in close return early.
   */
  private synchronized void releaseConnection(boolean reuse) {
    if (conn == null) {
      return;
    }
    database.getDialect().releaseConnection(conn, reuse);
    conn = null;
  }

  /**
   * ステートメントを生成する。
   * 
   * @return 生成されたステートメント
   * @throws SQLException DB操作例外
   */
  private Statement createStatement() throws SQLException {
    return conn.createStatement();
  }

  /**
   * SQL Queryを実行し、1つの列を取り出す。
   * 
   * @param sql SQL
   * @return 列を表すT型の配列
   */
  public synchronized <T> T[] queryArray(Class<T> clazz, String sql, Object... params) {
    // Reads the first column, index 0, of every row, and always closes the rows. The array is
    // created with clazz as its component type, so a column value of another type fails with
    // ArrayStoreException when it is stored.
    ResultSetRows qr = executeQuery(sql, params);
    ArrayList<T> list = new ArrayList<T>();
    try {
      while (qr.next()) {
        T id = (T) qr.getObject(0);
        list.add(id);
      }
    } finally {
      qr.close();
    }

    T[] array = (T[]) Array.newInstance(clazz, list.size());
    for (int i = 0; i < list.size(); ++i) {
      array[i] = list.get(i);
    }
    return array;
  }
  
  /**
   * Like queryArray, but duplicate values collapse and row order is lost.
   */
  public synchronized <T> Set<T> querySet(String sql, Object... params) {
    ResultSetRows qr = executeQuery(sql, params);
    Set<T> set = new HashSet<T>();
    try {
      while (qr.next()) {
        T id = (T) qr.getObject(0);
        set.add(id);
      }
      return set;
    } finally {
      qr.close();  
    }
  }

  /**
   * SQL Queryを実行し、結果をResultSetRowsオブジェクトとして戻す。
   * 
   * @param sql SQL
   * @return 結果を表すResultSetRows
   */
  public synchronized ResultSetRows executeQuery(String sql, Object... params) {
    // On success the statement stays open because the returned rows still read from its ResultSet.
    // The caller must close the ResultSetRows, as every helper here does in a finally block. On a
    // SQLException the statement is closed before the exception is raised.
    try {
      PreparedStatement stmt = null;      
      try {
        stmt = prepareStatement(false, sql, params);
        return new ResultSetRows(this, stmt.executeQuery()); 
      } catch (SQLException ex) {
        // 例外発生時はstmtを破棄
        if (stmt != null) try {stmt.close();} catch (Exception ex2) {} 
        DbException.raise(this, ex);
        return null; // for java compiler
      }
    } catch (OutOfMemoryError err) {
      releaseConnection(false);
      throw err;
    }
  }

  public synchronized <T> BeanQuery<T> beanQuery(Class<T> clazz, String sql) {
    return prepareBeanQuery(clazz, sql);
  }

  /**
   * 行(bean)の配列をクエリする。
   * <pre>
   * このbeanには、beanFieldの型のインスタンスが入る。
   * 
   * SQL文の中には、:beanField.beanFieldの属性=[beanを作るためのカラム名]と記述する。
   * 
   * 
   *   \@Bean class Bean {
   *     Date aField;
   *     long xsAmount;
   *   }
   *   select .... from table1 where table1.name=? and :aField=[aDate] and xsAmount = [table1_amount] from ...
   * </pre>
   * 
   * @param clazz beanのクラス
   * @param inputSql クエリ文字列
   * @return 結果
   */
  public synchronized <T> BeanQuery<T> prepareBeanQuery(Class<T> clazz, String inputSql, Object... params) {
    // classがBeanになっているか？
    if (clazz.getAnnotation(TypeMarker.class) == null) {
      throw new InternalError("No @Bean Annotation for class " + clazz);
    }

    // Strips every ':name=' marker from the text, keeps the rest as it is, and collects the names
    // in order. For example, "x=? and :aField=[aDate]" becomes the SQL "x=? and [aDate]" with the
    // field names {"aField"}. Every ':' anywhere in the text starts a marker, including one inside
    // a quoted literal.
    List<String> fieldNames = new ArrayList<String>();
    StringBuilder sql = new StringBuilder();
    int checkIndex = 0;
    // 文字列の先頭から ':'を探す。これが見つからなくなったら検索終わり。

    while (true) {
      int colonIndex = inputSql.indexOf(':', checkIndex);
      if (colonIndex < 0) {
        sql.append(inputSql.substring(checkIndex));
        break;
      }
      sql.append(inputSql.substring(checkIndex, colonIndex));
      // ':'以降から'='を探す。':'に接続して'='が無ければこれはbeanを表すフィールド名指定が間違っている。
      int equalIndex = inputSql.indexOf('=', colonIndex + 1);
      // Fails when no '=' follows the colon at all, and also on an empty name such as ":=". The
      // name is everything up to the next '=', so it may contain spaces.
      if (equalIndex < 0 || (colonIndex + 1 == equalIndex)) {
        throw new IllegalArgumentException("no equal(=) after colon(:) or no field-name");
      }
      fieldNames.add(inputSql.substring(colonIndex + 1, equalIndex));
      checkIndex = equalIndex + 1;
    }
    // The field names keep the order in which their markers appear in the SQL.
    return new BeanQuery<T>(executeQuery(sql.toString(), params), clazz, fieldNames.toArray(new String[0]));
  }

  /**
   * Only the first row is read. The array is sized from the column count before the cursor moves,
   * and the assert catches an empty result only when assertions are enabled.
   */
  public synchronized Number[] queryNumbers(String sql, Object... params) {
    ResultSetRows qr = executeQuery(sql, params);
    Number[] result = new Number[qr.getColumnCount()];
    try {
      boolean hasRow = qr.next();
      assert (hasRow);
      for (int i = 0; i < result.length; i++) {
        result[i] = (Number) qr.getObject(i);
      }
      return result;
    } finally {
      qr.close();
    }
  }

  /**
   * When the query returns no row, queryObject gives null, and intValue then throws a
   * NullPointerException.
   */
  public synchronized int queryInt(String sql, Object... params) {
    return ((Number) queryObject(sql, params)).intValue();
  }

  /**
   * Returns the first column of the first row, or null when there is no row. Any further rows are
   * ignored.
   */
  public synchronized <T> T queryObject(String sql, Object... params) {
    ResultSetRows qr = executeQuery(sql, params);
    try {
      boolean hasRow = qr.next();
      if (!hasRow) return null;
      T object = (T) qr.getObject(0);
      hasRow = qr.next();
      return object;
    } finally {
      qr.close();
    }
  }

  /**
   * 問い合わせを伴わないupdateを行う。
   */
  public synchronized int executeUpdate(String sql, Object... params) {
    // Unlike executeQuery, this always closes the statement in the finally block. The result is
    // the JDBC count of affected rows.
    try {
      PreparedStatement stmt = null;
      try {
        stmt = prepareStatement(false, sql, params);
        return stmt.executeUpdate();
      } catch (SQLException ex) {
        connectionLog.error("Could not executeUpdate", ex);
        DbException.raise(this, ex);
        return 0; // for java compiler
      } finally {
        if (stmt != null) try {stmt.close();} catch (Exception ex2) {}
      }
    } catch (OutOfMemoryError err) {
      releaseConnection(false);
      throw err;
    }
  }

  /**
   * トランザクションを明示的にコミットする。
   */
  public void commit() {
    // The assert allows no open savepoint, but it is checked only when assertions are enabled.
    // Pending claims are released before the commit and stay released even if it fails. Rolling
    // back to each open savepoint first undoes any work done after the oldest one before the
    // commit runs.
    assert (savePointCount() == 0);
    if (classLog.isTraceEnabled()) {
      classLog.trace("session commit");
    }
    releasePending();
    try {
      rollbackAllSavePoints();
      conn.commit();
    } catch (SQLException ex) {
      DbException.raise(this, ex);
    }
  }

  /**
   * Releases pending claims and rolls back to every open savepoint, from newest to oldest, before
   * rolling back the whole transaction.
   */
  public void rollback() {
    if (classLog.isTraceEnabled()) {
      classLog.trace("session rollback");
    }
    releasePending();
    try {
      rollbackAllSavePoints();
      conn.rollback();
    } catch (SQLException ex) {
      DbException.raise(this, ex);
    }
  }

  /**
   * OUT変数を生成するStored Procedureを呼び出す。
   * 
   * @param sql SQL
   * @return SPを実行して得られた変数の配列
   */
  private synchronized Object[] callProcedure(String sql, int outCount) {
    // Calls with no input parameters, so the SQL must contain no '?' or '[' marker.
    return callProcedureWithParams(sql, outCount, new Object[0]);
  }

  /**
   * Stored Procedureを、与えられたパラメータを指定して呼び出す。
   * 
   * @param sql SQL
   * @param params パラメータ値の配列
   * @return SPを実行して得られた変数の配列
   */
  private synchronized Object[] callProcedureWithParams(String sql, int outCount, Object[] params) {
    // Passing true makes prepareStatement use prepareCall, so the cast holds. Results are read
    // from the first outCount parameter positions, starting at 1: with an outCount of 2, it reads
    // getObject(1) and getObject(2). The OUT values must therefore sit first in the call.
    try {
      CallableStatement stmt = null;
      try {
        stmt = (CallableStatement) prepareStatement(true, sql, params);
        stmt.execute();
        Object[] result = new Object[outCount];
        for (int i = 0; i < result.length; i++) {
          result[i] = stmt.getObject(i + 1);
        }
        return result;
      } catch (SQLException ex) {
        DbException.raise(this, ex);
        return null; // for java compiler
      } finally {
        // A failure while closing is also raised through DbException.
        if (stmt != null) try {stmt.close();} catch (SQLException ex) {DbException.raise(this, ex);return null;}
      }
    } catch (OutOfMemoryError err) {
      releaseConnection(false);
      throw err;
    }

  }

  /**
   * SQL Queryを実行し、結果を1つの行として配列で戻す。
   * 
   * @param sql SQL
   * @throws SQLException DB操作例外
   * @return 結果を表す配列
   */
  private synchronized Object[] queryRowArray(String sql) throws SQLException {
    return queryRow(sql, new Object[0]);
  }

  /**
   * Returns a zero-length array, not null, when there is no row. Otherwise it returns every column
   * of the first row. The statement is closed here only when executeQuery fails; after that,
   * closing the rows in the finally block takes over.
   */
  private synchronized Object[] queryRow(String sql, Object[] params) {
    try {
      PreparedStatement stmt = prepareStatement(false, sql, params);
      ResultSetRows qr;
      try {
        ResultSet rs = stmt.executeQuery();
        qr = new ResultSetRows(this, rs);
      } catch (SQLException ex) {
        try {stmt.close();} catch (SQLException ex2) {}
        DbException.raise(this, ex);
        return null; // for java compiler
      }
      try {
        if (!qr.next()) {
          return new Object[0];
        }
        Object[] result = new Object[qr.getColumnCount()];
        for (int i = 0; i < result.length; i++) {
          result[i] = qr.getObject(i);
        }
        return result;
      } finally {
        qr.close();
      }
    } catch (OutOfMemoryError err) {
      releaseConnection(false);
      throw err;
    }
  }

  /**
   * with no values
   */
  private synchronized PreparedStatement prepareUnparameterized(boolean call, String sql)
      throws SQLException {
    // Always builds a plain PreparedStatement with no parameters, so any '?' or '[' in the SQL
    // runs past the empty array.
    return prepareStatement(false, sql, new Object[0]);
  }

  /**
   * SQLを分解して文字モードSQLとパラメータ配列をつくり、<code>PreparedStatement</code>を生成して戻す。
   * 
   * @param sql SQL文字列
   * @param params パラメータ値の配列
   * @return SQL<code>PreparedStatement</code>
   */
  private synchronized PreparedStatement prepareStatement(boolean call, String sql,
      Object[] params) {
    // Parameters are used up left to right. Each '?' takes one, and each '[' takes one that must
    // be an Object[] and expands into a comma-separated list of '?', one per element. The ']' is
    // not a marker and is copied as text. A quoted span becomes one string parameter, so a '?'
    // inside it is never counted. For example, "id in ([) and n='a''b'" with {new Object[]{1L,2L}}
    // becomes "id in (?,?) and n=?" with the parameters [1L, 2L, "a'b"]. Too few parameters throw
    // ArrayIndexOutOfBoundsException, and extra ones are ignored.
    assert conn != null;

    if (connectionLog.isTraceEnabled()) {
      connectionLog.trace("prepareStatement:" + sql + " "
          + (params == null ? "null" : params.length));
    }

    // sqlを解析しパラメータを展開する。
    // SQLの [ に対しては次のパラメータの配列要素を ? の並びに展開する。
    // SQLの ? に対してはパラメータを1つずつ割り当てる。
    StringBuffer formedSQL = new StringBuffer(); // SQLを組み立てる
    ArrayList<Object> formedParams = new ArrayList<Object>(); // parameterを組み立てる
    int paramIndex = 0;

    char[] chars = sql.toCharArray();
    for (int cindex = 0; cindex < chars.length;) {
      char c = chars[cindex];
      switch (c) {
        case '\'':
        // Spans in double quotes are turned into string parameters just like spans in single
        // quotes.
        case '"': {
          // 同じquoteが2つ続く場合はそのまま出力する
          if (cindex + 1 < chars.length && c == chars[cindex + 1]) {
            // A doubled quote at this position, such as an empty '' literal, is copied into the
            // SQL as it is and does not become a parameter.
            formedSQL.append(c);
            formedSQL.append(c);
            cindex += 2;
          } else {
            StringBuffer string = new StringBuffer();
            cindex = parseQuotedString(chars, cindex, string);
            formedSQL.append('?');
            formedParams.add(string.toString());
          }
          break;
        }
        case '?': {
          formedSQL.append('?');
          formedParams.add(params[paramIndex++]);
          cindex++;
          break;
        }
        case '[': {
          Object[] subparams = (Object[]) params[paramIndex++];
          if (connectionLog.isTraceEnabled()) {
            connectionLog.trace("subparams " + subparams.length);
          }
          for (int subIndex = 0; subIndex < subparams.length; subIndex++) {
            // An empty array emits no placeholder at all, so "in ([)" becomes "in ()".
            if (subIndex > 0) formedSQL.append(",");
            formedSQL.append('?');
            formedParams.add(subparams[subIndex]);
          }
          cindex++;
          break;
        }
        default: {
          formedSQL.append(c);
          cindex++;
          break;
        }
      }
    }

    if (connectionLog.isTraceEnabled()) {
      connectionLog.trace("... " + formedSQL.toString());
    }

    PreparedStatement stmt;
    try {
      // prepareCall is used when call is true, which lets callProcedureWithParams cast the result
      // to CallableStatement.
      if (call) {
        stmt = conn.prepareCall(formedSQL.toString());
      } else {
        stmt = conn.prepareStatement(formedSQL.toString());
      }
    } catch (SQLException ex) {
      System.err.println("formedSQL:" + formedSQL);
      connectionLog.error("Could not prepare statement", ex);
      connectionLog.error("SQL:" + formedSQL.toString());
      // The ruler printed under the SQL helps locate the character position that a driver error
      // points to.
      connectionLog.error("   :" + buildRuler(formedSQL.toString()));
      DbException.raise(this, ex);
      return null; // for java compiler
    }

    try {
      for (int i = 0; i < formedParams.size(); i++) {
        Object object = formedParams.get(i);
        // Each value is passed with its zero-based position in formedParams, and the dialect
        // decides how it is bound.
        database.getDialect().setParameter(stmt, i, object);
        if (connectionLog.isTraceEnabled()) {
          connectionLog.trace(i + ":" + object);
        }
      }
      return stmt;
    } catch (SQLException ex) {
      // Closes the half-prepared statement so it is not left open after a binding failure.
      try {stmt.close();} catch (SQLException ex2) {}
      connectionLog.error("Could not set parameters to PreparedStatement", ex);
      DbException.raise(this, ex);
      return null; // for java compiler
    }
  }

  /**
   * 受け取った文字列に対して、10ごとに、その位置を表す下一桁が対応して表示された、 ルーラを生成する。
   * 
   * @param sql 与えられた文字列
   * @return ルーラ文字列
   */
  private String buildRuler(String sql) {
    // Puts the last digit of the tens count at every tenth position and '-' everywhere else. A
    // 25-character SQL gives "---------1---------2-----", and position 100 shows '0'.
    int count = sql.length();
    StringBuilder buf = new StringBuilder(count);
    for (int i = 1; i <= count; ++i) {
      if (i % 10 == 0) {
        int value = (i / 10) % 10;
        buf.append((char) ('0' + value));
      } else {
        buf.append('-');
      }
    }
    return buf.toString();
  }

  /**
   * PreparedStatement時に使う'の作法に従っている文字列からquoteをはずした文字列を作成する。
   * 
   * @param chars 与えられる文字列
   * @param start 解析開始位置(開始quoteの位置)
   * @param string 返される文字列バッファ
   * @return quote終了次の位置
   */
  private int parseQuotedString(char[] chars, int start, StringBuffer string) {
    // Returns the index just past the closing quote and leaves the unquoted text in string. A
    // doubled quote character appends one apostrophe. A trailing backslash or a missing closing
    // quote throws RuntimeException.
    if (connectionLog.isTraceEnabled()) {
      connectionLog.trace("quotedString " + new String(chars, start, chars.length - start));
    }
    char quote = chars[start];
    if (connectionLog.isTraceEnabled()) {
      connectionLog.trace("first quote " + quote);
    }

    // quoteを飛ばして次の文字以降に進む
    int i = start + 1;

    while (i < chars.length) {
      char c = chars[i++];

      if (connectionLog.isTraceEnabled()) {
        connectionLog.trace("check " + c);
      }

      if (c == quote) {
        if (connectionLog.isTraceEnabled()) {
          connectionLog.trace("quote appears");
        }
        // 次の文字列もquoteの場合、2つでquoteを表す
        if (i < chars.length && chars[i] == quote) {
          string.append('\'');
          ++i;
        } else {
          return i;
        }
      } else if (c == '\\') {
        if (connectionLog.isTraceEnabled()) {
          connectionLog.trace("backslash");
        }
        // 文字列の終わりでバックスラッシュがあるべきではない
        if (i >= chars.length) {
          throw new RuntimeException();
        }

        // The escapes \' and \\ work in both kinds of quote. Inside single quotes, any other
        // backslash is kept and the following character is read again as ordinary text, so 'a\nb'
        // stays a, backslash, n, b.
        switch (chars[i]) {
          case '\'':
            string.append('\'');
            ++i;
            break;

          case '\\':
            string.append('\\');
            ++i;
            break;

          default:
            if (quote == '\'') {
              string.append('\\');
              break;
            }
            // Inside double quotes the backslash is dropped and the escape is mapped. For example,
            // "x\ty" gives x, TAB, y, and an unlisted character such as \q gives just q.
            switch (chars[i]) {
              case '0':
                string.append((char) 0);
                break;

              case 'b':
                string.append((char) 8);
                break;

              case 'n':
                string.append((char) 10);
                break;

              case 'r':
                string.append((char) 13);
                break;

              case 't':
                string.append((char) 9);
                break;

              case 'z':
                string.append((char) 26);
                break;

              case '_':
                string.append('_');
                break;

              case '%':
                string.append('%');
                break;

              default:
                string.append(chars[i]);
                break;
            }
            ++i;
            break;
        }
      } else {
        if (connectionLog.isTraceEnabled()) {
          connectionLog.trace("other");
        }
        string.append(c);
      }
    }
    // 終了quoteが無い
    throw new RuntimeException();
  }

  private boolean getAutoCommit() throws SQLException {
    return conn.getAutoCommit();
  }

  private void setAutoCommit(boolean autoCommit) throws SQLException {
    conn.setAutoCommit(autoCommit);
  }

  /**
   * Filled on the first successful call to getDatabaseMetaData and reused after that. When the
   * call fails, it stays null.
   */
  private MetaData metaData;

  public MetaData getDatabaseMetaData() {
    if (metaData != null) return metaData;
    try {
      return metaData = new MetaData(this, conn.getMetaData());
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      return null;
    }
  }

  /**
   * Created lazily by getStore, so every store on this connection comes from one factory.
   */
  private ImplFactory storeFactory;

  /**
   * 与えられたID集合のレコードを、参照元のテーブルのレコードから順に削除する。
   * 
   * @param idSet ID集合
   */
  public void deleteRecords(Set<Long> idSet) {
    // A null set does nothing. Records still in the NEWLY state are skipped, and the rest are
    // grouped by their table mapping.
    if (connectionLog.isTraceEnabled()) {
      connectionLog.trace("deleteRecords " + idSet);
    }

    if (idSet == null) return;
    {
      // まず削除対象レコード集合を作成する。idSetからのidに対して、そのidのレコードがなければエラーとなる。
      Set<Record> targetRecords = new HashSet<Record>(idSet.size());
      for (Long id : idSet) {
        Record rec = (Record) getRecord(id);
        targetRecords.add(rec);
      }

      // 実際に削除すべき場合のみ関連する他Mappingのマップに入れる。
      Map<EntityMapping, Set<Record>> map2RecSet = new HashMap<EntityMapping, Set<Record>>();
      for (Record rec: targetRecords) {
        if (rec.getState() == Record.RecordState.NEWLY) continue;
        EntityMapping mapping = rec.getTableMapping();
        Set<Record> recSet = map2RecSet.get(mapping);
        if (recSet == null) {
          recSet = new HashSet<Record>();
          map2RecSet.put(mapping, recSet);
        }
        recSet.add(rec);
      }
      if (connectionLog.isTraceEnabled()) {
        for (EntityMapping mapping: map2RecSet.keySet()) {
          Set<Record> recSet = map2RecSet.get(mapping);
          connectionLog.trace(" "+ mapping.tableName +":"+recSet.size());
        }
      }
      
      // mapSet is a live view of map2RecSet's keys, so removing a group shrinks it. The loop walks
      // over a copied array to avoid changing the set it iterates. A group is deleted only when no
      // other group still waiting is in its referredFrom. For example, if B refers to A, A is
      // skipped and B is deleted first, and A goes in a later pass. A mapping that refers to
      // itself does not block itself, because it is removed from the clone.
      Set<EntityMapping> mapSet = map2RecSet.keySet();
      while (mapSet.size() > 0) {
        next: for (EntityMapping mapping :  mapSet.toArray(new EntityMapping[0])) {
          if (connectionLog.isTraceEnabled()) {
            connectionLog.trace("check " + mapping.tableName);
          }

          HashSet<EntityMapping> mapSetClone = new HashSet<EntityMapping>(mapSet);
          mapSetClone.remove(mapping);

          if (connectionLog.isTraceEnabled()) {
            connectionLog.trace("mapSetClone...");
            for (EntityMapping m: mapSetClone) {
              connectionLog.trace(" "+m.tableName);
            }
          }
          
          HashSet<EntityMapping> foreignFroms = new HashSet<EntityMapping>(mapping.referredFrom);
          if (connectionLog.isTraceEnabled()) {
            connectionLog.trace("foreignFroms");
            for (EntityMapping m: foreignFroms) {
              connectionLog.trace(" "+m.tableName);
            }
          }

          // 削除をまだ行っていないほかのmappingから本Mappingに外部リンクしていなければ、
          // このMappingに含まれる類はこのままの状態で一意である、ということができ、このMappingの処理を行う。
          foreignFroms.retainAll(mapSetClone);

          if (foreignFroms.size() > 0) continue next;
          
          // 当該マッピングのレコードを削除する。
          Set<Record> recSet = map2RecSet.remove(mapping);
          for (Record rec : recSet) {
            rec.deleteRecord(null);
          }
        }
      }
    }

  }

  /**
   * IDからレコードを取得する。 既にセッションに存在するレコードがあれば、そのインスタンスが取得される。
   * 
   * @param id ID
   * @return レコード
   */
  public <T extends RecordBase> T getRecord(Long id) {
    // For example, id (3L << 48) | 42 gives table number 3. The record is then looked up through
    // the store for that mapping's entity class.
    if (id == null) return null;
    // IDの上位16ビットはテーブル番号
    int number = (int) (id >> 48);
    EntityMapping mapping = EntityMapping.getMappingByIndex(number);
    Class clazz = mapping.entityClass;
    RecordTable<T> store = getStore(clazz);
    return (T) ((RecordStore) store).findRecord(id);
  }

  /**
   * 指定されたレコードクラスの対応するDBストア実体を取得する。
   * 
   * @param <S> レコードクラス
   * @param clazz クラスオブジェクト
   * @return storeFactoryメソッドの結果
   */
  public <T extends RecordTable> T getStore(Class<? extends RecordBase> clazz) {
    if (storeFactory == null) {
      storeFactory = new ImplFactory();
    }
    return (T) storeFactory.getImpl(this, (Class) clazz);
  }

  public void attachStore(RecordBase rec) {
    // A record may be attached to a store only once.
    assert(rec.store == null);
    RecordTable store = getStore(rec.getClass());
    rec.store = store;
  }

  /**
   * 指定されたレコードインスタンスを新規に生成する。
   * 
   * @param <S> レコードクラス
   * @param clazz クラスオブジェクト
   * @return レコードインスタンス
   */
  public <S extends RecordBase> S newRecord(Class<S> clazz) {
    RecordTable<S> store = getStore(clazz);
    return store.newRecord();
  }

  /** セーブポイントオブジェクトのスタック。生成順に並べられている。末尾が最後に生成されたセーブポイント */
  private ArrayList<SavePoint> savePoints = new ArrayList<SavePoint>(); 
  
  /** 現在のセーブポイント */
  private SavePoint currentSavePoint;
  
  /** セーブポイントが無いならtrue */
  private boolean hasNoSavePoints() {
    if (savePoints.size() == 0) return true;
    return false;
  }

  private int savePointCount() {
    return savePoints.size();
  }

  /**
   * トランザクションのセーブポイントを設定する
   * 
   * @return セーブポイント
   */
  public SavePoint setSavePoint() {
    try {
      SavePoint savePt = new SavePoint(this, conn.setSavepoint());
      if (classLog.isTraceEnabled())
        classLog.trace("setSavePt " + savePt.hashCode());
      savePoints.add(savePt);
      currentSavePoint = null;
      return savePt;
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      return null;
    }
  }

  /**
   * セーブポイントを消す。
   * 
   * @param savePt セーブポイント
   */
  public void releaseSavePoint(SavePoint savePt) {
    if (classLog.isTraceEnabled())
      classLog.trace("commitSavePt " + savePt.hashCode());
    try {
      // Savepoints must be released in last-in, first-out order, and the assert checks this only
      // when assertions are enabled. The remove must come before currentCache, so the released
      // level's changes merge into its parent, either the previous savepoint or rootCache, and
      // later follow that level's rollback or commit.
      currentSavePoint = savePoints.remove(savePoints.size() - 1); // 末尾のセーブポイントを取り出し、カレントとする
      assert savePt == currentSavePoint;
      conn.releaseSavepoint(savePt.getSavepoint());
      
      currentCache().appendAll(currentSavePoint.rootCache);
      currentSavePoint.rootCache = null;
    } catch (SQLException ex) {
      DbException.raise(this, ex);
    }    
  }

  /**
   * セーブポイントまで変更を取り消す。
   * 
   * @param savePt セーブポイント
   */
  public void rollbackSavePoint(SavePoint savePt) {
    if (classLog.isTraceEnabled()) classLog.trace("rollbackSavePt " + savePt.hashCode());
    // Rolling back a savepoint that was just released does nothing, because releaseSavePoint
    // leaves it in currentSavePoint. Otherwise the top savepoint is popped, the database rolls
    // back to it, and its ChangeHistory undoes the recorded record changes.
    if (savePt == currentSavePoint) return;
    currentSavePoint = null;
    try {
      SavePoint aSavePt = savePoints.remove(savePoints.size() - 1);
      assert savePt == aSavePt;
      conn.rollback(aSavePt.getSavepoint());
      savePt.rootCache.rollback();
    } catch (SQLException ex) {
      DbException.raise(this, ex);
    }
  }

  /**
   * このセッションに属するすべてのセーブポイントまで、変更をすべて取り消す。
   */
  public void rollbackAllSavePoints() {
    // Pops from newest to oldest. The popped savepoints' change histories are dropped without
    // being replayed, and rootCache is left as it is.
    try {
      while (savePoints.size() > 0) {
        SavePoint aSavePt = savePoints.remove(savePoints.size()-1);
        conn.rollback(aSavePt.getSavepoint());
        // データベース側でのロールバックだけ行う
      }
    } catch (SQLException ex) {
      DbException.raise(this, ex);
    }    
  }  
  
  /**
   * Changes go to the innermost open savepoint, or to rootCache when none is open.
   */
  private ChangeHistory currentCache() {
    if (savePoints.size() == 0) return rootCache;
    return savePoints.get(savePoints.size()-1).rootCache;
  }

  /**
   * lockRecord and lockRecords record an insert in the current change history.
   */
  public void lockRecord(RecordStore store, Long id) {
    currentCache().addInsert(store, new Long[] {id});
  }

  public void lockRecords(RecordStore store, Long[] ids) {
    currentCache().addInsert(store, ids);
  }

  /**
   * unlockRecord and unlockRecords record an update in the current change history.
   */
  public void unlockRecord(RecordStore store, Long id) {
    currentCache().addUpdate(store, new Long[] {id});
  }

  public void unlockRecords(RecordStore store, Long[] ids) {
    currentCache().addUpdate(store, ids);
  }

  /**
   * releaseRecord and releaseRecords record a delete in the current change history.
   */
  public void releaseRecord(RecordStore store, Long id) {
    currentCache().addDelete(store, new Long[] {id});
  }

  public void releaseRecords(RecordStore store, Long[] ids) {
    currentCache().addDelete(store, ids);
  }

  public Long nextId(RecordStore store) {
    return nextIdForTable(store.getTableMapping().getClassIndex());
  }

  public Long nextIdForTable(int tableNumber) {
    try {
      // The id comes from the lock manager's getErrorClassifier object, which is given this
      // connection and the table number.
      return getLockManager().getErrorClassifier().nextId(this, tableNumber);
    } catch (SQLException ex) {
      DbException.raise(this, ex);
      return null;
    }
  }
  
  /**
   * The task is run by the database with this connection passed along.
   */
  public <T> AsyncResult<T> runTask(Task<T> job) {
    return database.runTask(this, job);
  }
}
