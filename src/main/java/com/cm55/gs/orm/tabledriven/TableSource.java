package com.cm55.gs.orm.tabledriven;

/**
 * 列の値の元になる表。
 */
public interface TableSource {
}
