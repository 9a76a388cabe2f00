/*
 * Column whose subclasses build each row's text in getText, typically from the record that
 * recordAt returns; no field name is set.
 */
package com.cm55.gs.orm.table;

/**
 * ソースの行のレコードをもとにgetTextで表示文字列を作る列。
 */
public abstract class AbstractColumn extends TableColumn {
  public AbstractColumn(String name, Object source, int alignment) {
    super(name, source, null);
    this.alignment = alignment;
  }

  @Override
  public Object recordAt(int row) {
    return super.recordAt(row);
  }

  @Override
  public abstract String getText(int row);
}
