/*
 * Describes a query result read forward row by row, with typed getters by zero-based column and
 * lookup by name. Default methods act as aliases that map onto the core getters.
 */
package com.cm55.gs.orm;

import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import java.math.BigDecimal;

/**
 * クエリ結果。{@link #next()}で行を進め、列は0から数える。
 * 使い終わったら{@link #close()}する（最終行を越えたnext()でも閉じられる）。
 */
public interface QueryResult {

  /** 次の行に進む。行が無ければ閉じてfalse */
  boolean next();

  /** 結果を閉じる */
  void close();

  /** 現在行の値 */
  <T> T getObject(int index);

  Object[] getRow();

  int getColumnCount();

  String getColumnName(int index);

  String[] getColumnNames();

  int getColumnType(int index);

  int indexOfColumn(String name);

  /** 列名から列番号を得る。無ければ-1 */
  default int findColumn(String name) {
    // Same result as indexOfColumn.
    return indexOfColumn(name);
  }

  String getString(int index);

  String getString(String fieldName);

  long getLong(int index);

  int getInt(int index);

  short getShort(int index);

  double getDouble(int index);

  ETimestamp getTimestamp(int index);

  EDate getDate(int index);

  ETime getTime(int index);

  Number getNumber(int index);

  Class getColumnClass(int index);

  /** 日付列 */
  default EDate getEDate(int index) {
    return getDate(index);
  }

  /** 数値列 */
  default Number getValue(int index) {
    return getNumber(index);
  }

  /** 数値列を十進数で。NULLはnull */
  default BigDecimal getDecimal(int index) {
    Number n = getNumber(index);
    // NULL and values that are already BigDecimal pass straight through.
    if (n == null || n instanceof BigDecimal) return (BigDecimal) n;
    // valueOf works from the double's shortest decimal text, so 0.1 gives exactly 0.1 rather than
    // its binary expansion.
    if (n instanceof Double || n instanceof Float) return BigDecimal.valueOf(n.doubleValue());
    // Any other Number goes through longValue; for example, Integer 5 gives 5.
    return BigDecimal.valueOf(n.longValue());
  }

  /** 金額列。NULLは0 */
  default long getAmount(int index) {
    return getLong(index);
  }

  /** 1行ずつ処理するハンドラ。handle、handleRow、onRowのいずれかを実装する */
  public interface ResultHandler {
    /**
     * The defaults chain handle to handleRow to onRow, so overriding any one of them cuts the
     * chain at that point. A handler that overrides none throws UnsupportedOperationException when
     * called.
     */
    default void handle(QueryResult qr) {
      handleRow(qr);
    }

    default void handleRow(QueryResult qr) {
      onRow(qr);
    }

    default void onRow(QueryResult qr) {
      throw new UnsupportedOperationException("no row handler in " + getClass());
    }
  }

  /** 結果が閉じられたときに通知されるイベント */
  public static class Event {
  }
}
