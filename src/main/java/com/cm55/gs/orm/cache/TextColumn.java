/*
 * Abstract named column; subclasses must supply getCellText for each row.
 */
package com.cm55.gs.orm.cache;

/**
 * 文字列を表示する列。getCellTextで行の文字列を返す。
 */
public abstract class TextColumn extends com.cm55.gs.orm.table.TableColumn {
  public TextColumn(String name) {
    super(name);
  }

  @Override
  public abstract String getCellText(int row);
}
