/*
 * A depot-and-quantity table that passes its FILENAME constant, together with true, to the
 * DepotTable constructor.
 */
package com.cm55.gs.tables;

/**
 * 返品テーブル。デポと数量を持つ。ファイル名は return.dat で固定。
 */
public class ReturnTable extends DataTable.DepotTable {
  public static final String FILENAME = "return.dat";

  public ReturnTable() {
    super(FILENAME, true);
  }
}
