/*
 * Holds a table's name with its column and index name lists. The two list getters return new
 * ArrayList copies, so changing a returned list leaves this object unchanged, while the lists
 * passed to the constructor are stored as given.
 */
package com.cm55.gs.orm;

import java.util.ArrayList;
import java.util.List;

/**
 * データベース上のテーブルの情報。列名とインデックス名は小文字。
 */
public class TableInfo {

  private final String tableName;
  private final List<String> columnNames;
  private final List<String> indexNames;

  public TableInfo(String tableName, List<String> columnNames, List<String> indexNames) {
    this.tableName = tableName;
    this.columnNames = columnNames;
    this.indexNames = indexNames;
  }

  public String getTableName() {
    return tableName;
  }

  public List<String> getColumnNames() {
    return new ArrayList<String>(columnNames);
  }

  public List<String> getIndexNames() {
    return new ArrayList<String>(indexNames);
  }

  @Override
  public String toString() {
    return tableName + " columns:" + columnNames + " indices:" + indexNames;
  }
}
