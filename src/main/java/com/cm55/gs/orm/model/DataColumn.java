/*
 * Abstract TableColumn that redeclares getText as abstract, so each subclass must supply the row
 * text.
 */
package com.cm55.gs.orm.model;

/**
 * データの値を表示する列。
 */
public abstract class DataColumn extends com.cm55.gs.orm.table.TableColumn {
  public DataColumn(String name) {
    super(name);
  }

  @Override
  public abstract String getText(int row);
}
