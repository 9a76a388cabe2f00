/*
 * Interface for a root table whose rows are chosen by SQL with parameters.
 */
package com.cm55.gs.orm.finder;

/**
 * SQLで行を指定する元の表。
 */
public interface SqlNode {
  void setSql(String sql, Object... params);
}
