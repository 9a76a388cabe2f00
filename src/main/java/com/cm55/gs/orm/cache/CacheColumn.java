/*
 * Abstract column named at construction; subclasses must supply getText for each row.
 */
package com.cm55.gs.orm.cache;

/**
 * キャッシュの値を表示する列。
 */
public abstract class CacheColumn extends com.cm55.gs.orm.table.TableColumn {
  public CacheColumn(String name) {
    super(name);
  }

  @Override
  public abstract String getText(int row);
}
