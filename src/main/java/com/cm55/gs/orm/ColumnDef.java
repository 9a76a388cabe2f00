/*
 * Describes one column of a query result by name, JDBC type code, database type name and Java
 * class name; it cannot be changed once built.
 */
package com.cm55.gs.orm;

/**
 * クエリ結果の列定義。
 */
public class ColumnDef {

  /** 列名(小文字) */
  public final String name;

  /** java.sql.Typesの型 */
  public final int type;

  /** DBMS上の型名 */
  public final String typeName;

  /** 値のJavaクラス名 */
  public final String className;

  public ColumnDef(String name, int type, String typeName, String className) {
    this.name = name;
    this.type = type;
    this.typeName = typeName;
    this.className = className;
  }

  @Override
  public String toString() {
    // For example, a column id of type INTEGER prints as id(INTEGER).
    return name + "(" + typeName + ")";
  }
}
