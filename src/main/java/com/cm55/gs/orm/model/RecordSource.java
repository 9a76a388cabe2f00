package com.cm55.gs.orm.model;

/**
 * レコードを行とする表。
 */
public interface RecordSource {
}
