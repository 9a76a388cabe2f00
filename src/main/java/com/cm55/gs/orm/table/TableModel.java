/*
 * A TableData under another name, forwarding the source and columns unchanged.
 */
package com.cm55.gs.orm.table;

/**
 * 表示する表。TableDataと同じ。
 */
public class TableModel extends TableData {
  public TableModel(Object source, TableColumn[] columns) {
    super(source, columns);
  }
}
