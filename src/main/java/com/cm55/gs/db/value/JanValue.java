/*
 * Wraps a JAN code string, turning null into empty. Equality and hash follow the string exactly.
 */
package com.cm55.gs.db.value;

import java.io.Serializable;

import com.cm55.util.JanCodeChecker;

/**
 * JANコードの値。空文字列はJANコードが無いことを表す。
 */
public class JanValue implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String code;

  public JanValue(String code) {
    this.code = code == null ? "" : code;
  }

  public boolean isEmpty() {
    return code.length() == 0;
  }

  /** チェックディジットが正しいか */
  public boolean isValid() {
    // The empty check comes first, so JanCodeChecker never sees an empty code.
    return !isEmpty() && JanCodeChecker.isValid(code);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JanValue && code.equals(((JanValue)o).code);
  }

  @Override
  public int hashCode() {
    return code.hashCode();
  }

  @Override
  public String toString() {
    return code;
  }
}
