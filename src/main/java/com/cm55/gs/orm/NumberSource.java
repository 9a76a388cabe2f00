/*
 * Single-method interface that supplies a Number on request.
 */
package com.cm55.gs.orm;

public interface NumberSource {
  /**
   * 番号を取得する。
   */
  public Number getNumber();
}
