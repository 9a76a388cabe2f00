/*
 * Lists the tables and columns of an ODBC data source through the JDBC-ODBC bridge. The
 * constructor reads all table names once and sorts them by name. Each Table loads its columns on
 * the first getColumnCount or getColumn call, over its own connection, and keeps them afterwards.
 * main writes every table and its columns to a text file.
 */
package com.cm55.third.odbc;

import com.cm55.gs.log.LogConfigurator;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OdbcDatabase {
  private final static Logger log;
    
  static {
    // ロガー取得前にログ設定を済ませておく
    LogConfigurator.configure();
    log = LogFactory2.getLogger(OdbcDatabase.class);
  }

  private String url;

  private Table [] tables;
  
  public class Table implements Comparable<Table>{
    
    private String name;
    private Column [] columns;
    
    private Table(String name) {
      this.name = name;
    }

    public int getColumnCount() throws Exception {
      loadColumns();
      return columns.length;
    }

    public Column getColumn(int index) throws Exception {
      loadColumns();
      return columns[index];
    }
    
    private void loadColumns() throws Exception {
      // A null array means the columns are not yet loaded; after the first load no further
      // connection is opened.
      if (columns != null) return;
      // Connects with an empty user name and password, as the constructor does.
      Connection con = DriverManager.getConnection(url, "", "");
      DatabaseMetaData meta = con.getMetaData();
      ResultSet rs = meta.getColumns(null, null, name, "%");
      List<Column> columnList = new ArrayList<Column>();
      while (rs.next()) {
        // JDBC getColumns columns 4 to 7 are COLUMN_NAME, DATA_TYPE (a java.sql.Types code),
        // TYPE_NAME and COLUMN_SIZE.
        String columnName = rs.getString(4);
        int dataType = rs.getInt(5);
        String typeName = rs.getString(6);
        int columnSize = rs.getInt(7);
        columnList.add(new Column(columnName, dataType, typeName, columnSize));
      }
      rs.close();
      con.close();
      columns = columnList.toArray(new Column[0]);
    }
    
    @Override
    public int compareTo(Table that) {
      return name.compareTo(that.name);
    }
    
    @Override
    public String toString() {
      return name;
    }
  }
  
  public OdbcDatabase(String DSN) throws Exception {
    // Loading the bridge driver class registers it with DriverManager before the first connection.
    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    url = "jdbc:odbc:" + DSN;
    Connection con = DriverManager.getConnection(url, "", "");
    DatabaseMetaData meta = con.getMetaData();
    List<Table> tableList = new ArrayList<Table>();
    // Null for every argument asks for tables of all catalogs, schemas and types, so the list can
    // include whatever the driver reports as views or system tables.
    ResultSet rs = meta.getTables(null, null, null, null);
    while (rs.next()) {
      String tableName = rs.getString("TABLE_NAME");
      tableList.add(new Table(tableName));
    }
    tables = tableList.toArray(new Table[0]);
    // Sorts by Table.compareTo, which uses case-sensitive String order, so "Zeta" comes before
    // "alpha".
    Arrays.sort(tables);
    con.close();    
  }

  public int getTableCount() {
    return tables.length;
  }
  
  /**
   * The index runs from 0 to getTableCount() - 1 in sorted order.
   */
  public Table getTable(int index) {
    return tables[index];
  }
  
  public class Column {
    private final String name;
    private final int dataType;
    private final String typeName;
    private final int size;
    
    private Column(String name, int dataType, String typeName, int size) {
      this.name = name;
      this.dataType = dataType;
      this.typeName = typeName;
      this.size = size;
    }
    
    @Override
    public String toString() {
      // Printed as "name, typeName, size"; the JDBC type code is not shown.
      return name+", "+typeName+", "+size;
    }
    
  }
  
  public static void main(String[] argv) { 
    try {
      
      PrintWriter writer = new PrintWriter("test.txt");
      OdbcDatabase access = new OdbcDatabase("STORELAB_DATA");
      for (int i = 0; i < access.getTableCount(); i++) {
        writer.println(access.getTable(i));
        Table table = access.getTable(i);
        // getColumnCount runs on every pass of the loop, but only the first call connects.
        for (int col = 0; col < table.getColumnCount(); col++) {
          writer.println("    "+table.getColumn(col));
        }
      }
      writer.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }



  
}
