/*
 * Holds, for each table object, the rows that table loaded, with index i in every table belonging
 * to the same root row. The several put and get names are aliases over one map.
 */
package com.cm55.gs.orm.table;

import com.cm55.gs.orm.Record;

import java.util.HashMap;
import java.util.Map;

/**
 * TableGroupを読み込んだ結果。表ごとに、行にそろえた値の配列を持つ。
 */
public class DataCache implements com.cm55.gs.orm.cache.DataCache, com.cm55.gs.orm.model.DataCache,
    com.cm55.gs.orm.list.DataCache {

  private final Map<Object, Object[]> map = new HashMap<Object, Object[]>();

  /** 表の値の配列。無ければnull */
  public Object[] get(Object table) {
    return map.get(table);
  }

  public Object[] getData(Object table) {
    return get(table);
  }

  public void put(Object table, Object[] rows) {
    map.put(table, rows);
  }

  public void store(Object table, Object[] rows) {
    put(table, rows);
  }

  public void putData(Object table, Object[] rows) {
    put(table, rows);
  }

  /** 表のrow行目の値。表の値が無いか範囲外ならnull */
  public Object getRow(Object table, int row) {
    Object[] rows = map.get(table);
    // A missing table or an out-of-range row gives null rather than an exception, so callers
    // reading past the end of a shorter table see empty cells.
    if (rows == null || row < 0 || row >= rows.length) return null;
    return rows[row];
  }

  @SuppressWarnings("unchecked")
  public <T> T getValue(Object table, int row) {
    return (T) getRow(table, row);
  }

  /** 表の行のレコードのID */
  public Long[] getIds(Object table) {
    Object[] rows = get(table);
    Long[] ids = new Long[rows == null ? 0 : rows.length];
    for (int i = 0; i < ids.length; i++) {
      // Rows that are not Record, including null rows, leave a null ID at that index, which keeps
      // the array aligned with the rows.
      if (rows[i] instanceof Record) ids[i] = ((Record) rows[i]).f_id;
    }
    return ids;
  }
}
