package com.cm55.gs.orm.relation;

/**
 * 外部キーで参照をたどる元になれる表。
 */
public interface RelationParent {
}
