/*
 * Interface for a cache keyed by table object, where each table has an array of per-row values,
 * with lookups by row and by id.
 */
package com.cm55.gs.orm.cache;

/**
 * 表ごとに、行にそろえた値の配列を持つキャッシュ。実装はcom.cm55.gs.orm.table.DataCache。
 */
public interface DataCache {

  Object[] get(Object table);

  Object[] getData(Object table);

  void put(Object table, Object[] rows);

  void store(Object table, Object[] rows);

  void putData(Object table, Object[] rows);

  Object getRow(Object table, int row);

  <T> T getValue(Object table, int row);

  Long[] getIds(Object table);
}
