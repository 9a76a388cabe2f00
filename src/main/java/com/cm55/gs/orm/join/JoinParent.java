package com.cm55.gs.orm.join;

/**
 * 外部キーで結合する元になれる表。
 */
public interface JoinParent extends JoinNode {
}
