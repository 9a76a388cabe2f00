package com.cm55.gs.orm.tableset;

/**
 * 外部キーで結合する元になれる表。
 */
public interface JoinParent {
}
