/*
 * Pairs a data set with columns for display; construction takes the set from the source and makes
 * it the owner of every column.
 */
package com.cm55.gs.orm.table;

/**
 * 表示する表。データの元(DataSetかTableSource)と列の並びからなる。
 */
public class TableData {

  protected final DataSet dataSet;

  protected final TableColumn[] columns;

  public TableData(Object source, TableColumn[] columns) {
    // The source must be a TableSource, such as a Table or a TableSet, or the cast throws.
    this.dataSet = ((TableSource) source).getDataSet();
    this.columns = columns;
    for (TableColumn column : columns) column.setOwner(dataSet);
  }

  public DataSet getDataSet() {
    return dataSet;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public TableColumn getColumn(int index) {
    return columns[index];
  }

  public String[] getColumnNames() {
    String[] names = new String[columns.length];
    for (int i = 0; i < names.length; i++) names[i] = columns[i].getName();
    return names;
  }

  public int getRowCount() {
    // The rows are those of the set's root table.
    return dataSet.getRowCount();
  }

  /** 描画する行を準備する。行はDataSetの読み込み時にそろっている */
  public void prepare(int start, int count) {
  }

  /** 描画後に呼ばれる */
  public void clearCache() {
  }
}
