/*
 * Implemented by anything that columns can read rows from through its data set.
 */
package com.cm55.gs.orm.table;

/**
 * 行を持つデータの元。表示のためのDataSetを返す。
 */
public interface TableSource {
  DataSet getDataSet();
}
