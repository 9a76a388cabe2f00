/*
 * Equality that accepts a null first argument; a non-null a decides through its own equals.
 */
package com.cm55.util;

/**
 * オブジェクトのユーティリティ
 */
public class ObjectUtil {

  /** nullどうしも等しいとする比較 */
  public static boolean equals(Object a, Object b) {
    if (a == null) return b == null;
    return a.equals(b);
  }
}
