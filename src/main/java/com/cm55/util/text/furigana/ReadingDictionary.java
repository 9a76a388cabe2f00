/*
 * Maps written forms to readings, loaded from flat word/reading arrays.
 */
package com.cm55.util.text.furigana;

import java.util.HashMap;
import java.util.Map;

/**
 * 表記から読みへの辞書
 */
public class ReadingDictionary {

  private final Map<String, String> map = new HashMap<String, String>();

  /** 表記，読み，表記，読み...の順の配列を登録する */
  public void addPairs(String[] pairs) {
    // An odd length is rejected before any entry is added. A repeated word keeps its last reading.
    if (pairs.length % 2 != 0) throw new IllegalArgumentException("pairs must be even");
    for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
  }

  /** 読み。無ければnull */
  public String get(String word) {
    return map.get(word);
  }
}
