package com.cm55.gs.orm.finder;

/**
 * 検索の並びに置かれる表。
 */
public interface FinderNode {
}
