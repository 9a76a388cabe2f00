package com.cm55.gs.orm.table;

/**
 * DataSetに並べられる表。
 */
public interface DataSource {
}
