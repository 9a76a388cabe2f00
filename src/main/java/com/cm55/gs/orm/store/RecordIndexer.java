package com.cm55.gs.orm.store;

/**
 * CompositeStoreに並べられる、レコードを行とする表。
 */
public interface RecordIndexer {
}
