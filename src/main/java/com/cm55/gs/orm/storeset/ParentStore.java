package com.cm55.gs.orm.storeset;

/**
 * 外部キーで結合する元になれるストア。
 */
public interface ParentStore {
}
