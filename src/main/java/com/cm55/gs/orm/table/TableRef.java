package com.cm55.gs.orm.table;

/**
 * TableGroupに並べられる表。
 */
public interface TableRef {
}
