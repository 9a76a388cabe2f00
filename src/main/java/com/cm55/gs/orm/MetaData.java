/*
 * Reads table, column and index names through JDBC DatabaseMetaData and returns them trimmed and
 * in lower case. SQL failures are passed to DbException.raise together with the session.
 */
package com.cm55.gs.orm;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * データベースのメタデータ(テーブル、列、インデックス)。名前の大文字小文字は区別しない。
 */
public class MetaData {

  private final Session session;
  private final DatabaseMetaData meta;

  public MetaData(Session session, DatabaseMetaData meta) {
    this.session = session;
    this.meta = meta;
  }

  /** 全ユーザテーブル名(小文字) */
  public List<String> getTableNames() {
    List<String> names = new ArrayList<String>();
    // Only objects of type TABLE are listed, so views are left out.
    try (ResultSet rs = meta.getTables(null, null, "%", new String[] { "TABLE" })) {
      while (rs.next()) names.add(rs.getString("TABLE_NAME").trim().toLowerCase());
    } catch (SQLException ex) {
      DbException.raise(session, ex);
    }
    return names;
  }

  /** テーブル情報。テーブルが無ければnull */
  public TableInfo getTableInfo(String tableName) {
    // The lookup uses the upper-case name, while the returned TableInfo carries the lower-case
    // one.
    String name = tableName.toUpperCase();
    List<String> columns = new ArrayList<String>();
    List<String> indices = new ArrayList<String>();
    try {
      try (ResultSet rs = meta.getColumns(null, null, name, "%")) {
        while (rs.next()) columns.add(rs.getString("COLUMN_NAME").trim().toLowerCase());
      }
      // No columns means no such table, so null is returned without reading any indexes.
      if (columns.isEmpty()) return null;
      try (ResultSet rs = meta.getIndexInfo(null, null, name, false, false)) {
        while (rs.next()) {
          String index = rs.getString("INDEX_NAME");
          // JDBC reports table statistics as rows with a null index name.
          if (index == null) continue;
          index = index.trim().toLowerCase();
          // 制約が自動で作るインデックス(rdb$...)は除く
          if (index.startsWith("rdb$") || indices.contains(index)) continue;
          indices.add(index);
        }
      }
    } catch (SQLException ex) {
      DbException.raise(session, ex);
      // Reached only if raise returns.
      return null;
    }
    return new TableInfo(tableName.toLowerCase(), columns, indices);
  }
}
