package com.cm55.gs.orm.view;

/**
 * 外部キーで結合する元になれるノード。
 */
public interface JoinableNode {
}
