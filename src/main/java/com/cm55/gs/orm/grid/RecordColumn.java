/*
 * Column for the whole row record: it passes no field name, so GridColumn gives TableColumn null.
 */
package com.cm55.gs.orm.grid;

/**
 * ソースの表の行のレコードをもとにgetTextで表示する列。
 */
public class RecordColumn extends GridColumn {
  public RecordColumn(String name, Object source) {
    super(name, source);
  }
}
