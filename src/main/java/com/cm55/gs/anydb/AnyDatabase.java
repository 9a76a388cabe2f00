/*
 * Describes one external JDBC database and its saved SQL list, runs queries against it, and keeps
 * the registered databases in the preference store. query opens its own connection, reads column
 * labels and numeric flags, then copies every row as an Object array into a ResultAccepter.
 * getDatabases loads the registration into a shared static field, SQL edits go into that same
 * object, and saveSqlList writes it back and commits, so getDatabases has to run before
 * saveSqlList.
 */
package com.cm55.gs.anydb;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部のデータベース（JDBC）と、それに対して保存されたSQLの一覧。
 * 登録された外部データベースは{@link Databases}として設定（Preference）に保存される。
 */
public class AnyDatabase implements Serializable {
  private static final long serialVersionUID = 1L;

  /** 表示名 */
  public String name = "";
  /** JDBCのURL */
  public String url = "";
  public String user = "";
  public String password = "";

  /**
   * Serialized with the database entry, so the saved SQL is stored with it in the preference
   * store.
   */
  private SqlList sqlList = new SqlList();

  public SqlList getSqlList() {
    return sqlList;
  }

  @Override public String toString() {
    return name;
  }

  /**
   * SQLを実行し、結果を受け取る。
   * @param sql SQL
   * @param maxRows 最大行数。0なら制限なし
   */
  public void query(String sql, int maxRows, ResultAccepter accepter) throws SQLException {
    // Each call opens a fresh connection; try-with-resources closes the result set, statement and
    // connection even when a step throws.
    try (Connection con = DriverManager.getConnection(url, user, password);
        Statement st = con.createStatement()) {
      st.setMaxRows(maxRows);
      try (ResultSet rs = st.executeQuery(sql)) {
        ResultSetMetaData meta = rs.getMetaData();
        // JDBC numbers columns from 1, hence i + 1 below.
        Column[] columns = new Column[meta.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
          // getColumnLabel returns an SQL alias when one is given, and otherwise the column name.
          columns[i] = new Column(meta.getColumnLabel(i + 1), isNumeric(meta.getColumnType(i + 1)));
        }
        // Columns are set before any row is added; rows are appended to the accepter's existing
        // list, so reusing an accepter keeps its earlier rows.
        accepter.columns = columns;
        while (rs.next()) {
          Object[] row = new Object[columns.length];
          // getObject returns the driver's Java type for each column, for example BigDecimal for
          // DECIMAL.
          for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
          accepter.rows.add(row);
        }
      }
    }
  }

  /**
   * Only the nine listed integer, decimal and floating types count as numeric; every other type,
   * including BIT, text and dates, returns false.
   */
  private static boolean isNumeric(int type) {
    switch (type) {
    case Types.BIGINT: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT: case Types.INTEGER:
    case Types.NUMERIC: case Types.REAL: case Types.SMALLINT: case Types.TINYINT:
      return true;
    default:
      return false;
    }
  }

  /** 結果の列 */
  public static class Column {
    private final String name;
    private final boolean numeric;
    public Column(String name, boolean numeric) {
      this.name = name;
      this.numeric = numeric;
    }
    public String getName() {
      return name;
    }
    public boolean isNumeric() {
      return numeric;
    }
  }

  /** 問い合わせ結果 */
  public static class ResultAccepter {
    /**
     * Stays empty until query reaches its metadata step, so a failed query leaves no columns.
     */
    public Column[] columns = new Column[0];
    public final List<Object[]> rows = new ArrayList<>();
  }

  /** 保存されたSQL */
  public static class Sql implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title = "";
    private String sqlText;
    public String getTitle() {
      return title;
    }
    public void setTitle(String title) {
      this.title = title;
    }
    public String getSqlText() {
      return sqlText;
    }
    public void setSqlText(String sqlText) {
      this.sqlText = sqlText;
    }
    @Override public String toString() {
      return title;
    }
  }

  /** SQLの一覧 */
  public static class SqlList implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Sql> list = new ArrayList<>();
    public int count() {
      return list.size();
    }
    public Sql get(int index) {
      return list.get(index);
    }
    public void add(Sql sql) {
      list.add(sql);
    }
    public void remove(Sql sql) {
      // Sql does not override equals, so this removes the given instance and not another one with
      // the same title and text.
      list.remove(sql);
    }
    public String[] getTitles() {
      String[] titles = new String[list.size()];
      // Titles come back in list order, so index i matches get(i).
      for (int i = 0; i < titles.length; i++) titles[i] = list.get(i).getTitle();
      return titles;
    }
  }

  /** 登録された外部データベース。設定に保存する */
  public static class Databases implements Serializable {
    private static final long serialVersionUID = 1L;
    public final List<AnyDatabase> list = new ArrayList<>();
  }

  /** 最後に読み込んだ登録。SQLの編集はこれに加えられ、{@link #saveSqlList}で保存される */
  private static Databases databases;

  /** 登録された外部データベースを読み込む */
  public static synchronized Databases getDatabases(Session session) {
    databases = Preference.getPreference(session, Databases.class, true);
    return databases;
  }

  /** 編集したSQL一覧を含め、登録を保存する */
  public static synchronized void saveSqlList(Session session) {
    // Nothing has been loaded, so there is nothing to save.
    if (databases == null) return;
    Preference.setPreference(session, databases);
    // Commits the session so the stored preference is kept.
    session.commit();
  }
}
