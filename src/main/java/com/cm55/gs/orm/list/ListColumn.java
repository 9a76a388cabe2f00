/*
 * Abstract TableColumn that redeclares getText as abstract, so each subclass must supply the row
 * text.
 */
package com.cm55.gs.orm.list;

/**
 * リストの値を表示する列。
 */
public abstract class ListColumn extends com.cm55.gs.orm.table.TableColumn {
  public ListColumn(String name) {
    super(name);
  }

  @Override
  public abstract String getText(int row);
}
