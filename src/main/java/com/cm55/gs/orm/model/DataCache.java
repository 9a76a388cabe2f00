/*
 * Row-aligned values keyed by the table object: get and put handle a whole array, and getRow
 * handles one entry.
 */
package com.cm55.gs.orm.model;

/**
 * 表ごとに、行にそろえた値の配列を持つキャッシュ。実装はcom.cm55.gs.orm.table.DataCache。
 */
public interface DataCache {

  Object[] get(Object former);

  void put(Object former, Object[] rows);

  Object getRow(Object former, int row);
}
