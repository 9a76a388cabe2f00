package com.cm55.gs.orm.table;

/**
 * 列の値の元になる表。
 */
public interface ColumnSource {
}
