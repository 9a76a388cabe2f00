/*
 * Indexes strings by the codes of their single chars and adjacent char pairs. lookup returns the
 * values registered under all of the query's codes that the index knows. register and lookup both
 * call bigrams with the same monoMode.
 */
package com.cm55.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * n-gram-indexing.
 */
public class BigramIndex<T>  {

  private static final Logger log = LogFactory2.getLogger(BigramIndex.class);

  Map<Integer, Set<T>> map;
  
  boolean monoMode;
  
  public BigramIndex() {
    this(true);
  }
  
  public BigramIndex(boolean mono) {
    map = new HashMap<Integer, Set<T>>();
    monoMode = mono;
  }
  
  public void register(String s, T value) {
    Set<Integer> bigrams = bigrams(s, monoMode);
    for (Integer code: bigrams) {
      Set<T> values = map.get(code);
      if (values == null) {
        values = new HashSet<T>(); 
        map.put(code, values);
      }
      values.add(value);
    }
  }
  
  public Set<T> lookup(String s) {
    Set<T> result = null;
    for (Integer code: bigrams(s, monoMode)) {
      Set<T> values = map.get(code);
      // Codes the index has never seen are skipped rather than emptying the result; when none are
      // known the result is an empty set.
      if (values == null) continue;
      
      if (result == null) {
        // Copied so that retainAll narrows the result without removing values from the index's own
        // sets.
        result = new HashSet<T>(values);
        continue;
      }
      result.retainAll(values);
    }
    if (result == null) return Collections.EMPTY_SET;
    return result;
  }
  
  static Set<Integer> bigrams(String s, boolean mono) {
    Set<Integer> result = new HashSet<Integer>();
    char[] chars = s.toCharArray();
    if (mono) {
      for (char c: chars) {
        result.add(c & 0xFFFF);
      }
    }
    if (chars.length >= 2) {
      for (int i = 0; i < chars.length - 1; i++) {
        int first = chars[i] & 0xFFFF;
        int second = chars[i + 1] & 0xFFFF;
        // For example, "ab" packs to (0x61 << 16) + 0x62 = 0x00610062.
        result.add((first << 16) + second);
      }
    }
    return result;
  }
  
  static String[] toStrings(Set<Integer> set) {
    List<String> result = new ArrayList<String>();
    for (Integer code: set) {
      result.add(codeToString(code));
    }
    return result.toArray(new String[0]);
  }
  
  static String codeToString(int code) {
    if ((code & 0xFFFF0000) == 0) {
      return ""+(char)code;
    }
    char[] chars = new char[2];
    chars[0] = (char)(code >> 16);
    chars[1] = (char)code;
    return new String(chars);
  }
}
