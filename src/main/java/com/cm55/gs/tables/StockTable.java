/*
 * A location-and-quantity table that passes its FILENAME constant, together with true, to the
 * LocationTable constructor.
 */
package com.cm55.gs.tables;

/**
 * 棚卸テーブル。ロケーションと数量を持つ。ファイル名は stock.dat で固定。
 */
public class StockTable extends DataTable.LocationTable {
  public static final String FILENAME = "stock.dat";

  public StockTable() {
    super(FILENAME, true);
  }
}
