package com.cm55.gs.orm.meta;

/**
 * メタ情報のグループに並べられる要素(表)。
 */
public interface MetaElement {
}
