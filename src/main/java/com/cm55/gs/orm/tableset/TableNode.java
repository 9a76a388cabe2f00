package com.cm55.gs.orm.tableset;

/**
 * 表の組に並べられる表。
 */
public interface TableNode {
}
