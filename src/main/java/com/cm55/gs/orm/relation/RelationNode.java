package com.cm55.gs.orm.relation;

/**
 * RelationGraphに並べられる表。
 */
public interface RelationNode {
}
