/*
 * Adds row-level helpers on top of executeQuery, which subclasses supply. query passes every row
 * to a handler, and queryColumn collects the first column into a typed list. Both close the result
 * in a finally block, so it is released even when the handler or a cast throws.
 */
package com.cm55.gs.orm;

import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * セッションの共通部分。JDBCに依存する基本操作はサブクラス(DbConnection)が実装し、
 * ここではそれらを組み合わせた行単位の処理を提供する。
 */
public abstract class SessionBase implements Session {

  /** Firebirdのクエリ1つに含められるパラメータ数の上限 */
  private static final int MAX_IN_PARAMS = 1500;

  public void query(ProgressTracker progRoot, String sql, Object[] params, QueryResult.ResultHandler handler) {
    if (progRoot == null) progRoot = new ProgressTracker();
    QueryResult qr = executeQuery(sql, params == null ? new Object[0] : params);
    try {
      while (qr.next()) {
        handler.handle(qr);
      }
    } finally {
      qr.close();
      progRoot.done();
    }
  }

  public <T> List<T> queryColumn(Class<T> clazz, String sql, Object... params) {
    QueryResult qr = executeQuery(sql, params);
    List<T> list = new ArrayList<T>();
    try {
      while (qr.next()) {
        Object value = qr.getObject(0);
        // COUNT等はIntegerになるので、Longを求められたら合わせる
        if (clazz == Long.class && value instanceof Number) value = ((Number) value).longValue();
        list.add(clazz.cast(value));
      }
      return list;
    } finally {
      qr.close();
    }
  }

  public int getMaxInParams() {
    return MAX_IN_PARAMS;
  }
}
