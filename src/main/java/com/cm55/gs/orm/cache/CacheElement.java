package com.cm55.gs.orm.cache;

/**
 * CacheSetに並べられる表。
 */
public interface CacheElement {
}
