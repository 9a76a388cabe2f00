/*
 * Builds an insertion-ordered set from its arguments; a repeated element keeps its first position.
 */
package com.cm55.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 集合のユーティリティ
 */
public class SetUtil {

  /** 配列の要素の集合（順序は配列の順） */
  @SafeVarargs
  public static <T> Set<T> toSet(T... array) {
    return new LinkedHashSet<T>(Arrays.asList(array));
  }
}
