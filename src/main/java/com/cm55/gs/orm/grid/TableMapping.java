package com.cm55.gs.orm.grid;

/**
 * グリッドの列のソースになる表。
 */
public interface TableMapping {
}
