/*
 * Pairs a data source with an Accessor array by passing both unchanged to TableData.
 */
package com.cm55.gs.orm.access;

import com.cm55.gs.orm.table.TableData;

/**
 * グリッドに表示するレコードの組。データの元と列(Accessor)の並びからなる。
 */
public class RecordSet extends TableData {
  public RecordSet(Object source, Accessor[] accessors) {
    super(source, accessors);
  }
}
