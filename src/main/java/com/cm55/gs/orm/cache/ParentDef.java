package com.cm55.gs.orm.cache;

/**
 * 外部キーで参照をたどる元になれる定義。
 */
public interface ParentDef {
}
