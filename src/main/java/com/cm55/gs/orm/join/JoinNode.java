package com.cm55.gs.orm.join;

/**
 * 結合の並びに置かれる表。
 */
public interface JoinNode {
}
