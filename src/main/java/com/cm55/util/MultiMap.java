/*
 * Groups values by key in lists created on the first put. It hands each key's values back as a new
 * array of the value class given at construction.
 */
package com.cm55.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一つのキーに複数の値を持つマップ。キーは登録順，値はキーごとに追加順に並ぶ。
 * 値は配列で返し，登録のないキーには空の配列を返す。
 */
public class MultiMap<K, V> {

  private final Class<V> valueClass;
  private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

  /** @param valueClass 返す配列の要素の型 */
  public MultiMap(Class<V> valueClass) {
    this.valueClass = valueClass;
  }

  /** keyに値を一つ追加する */
  public void put(K key, V value) {
    List<V> list = map.get(key);
    if (list == null) map.put(key, list = new ArrayList<V>());
    list.add(value);
  }

  /** keyの値すべて。登録のないキーには空の配列 */
  @SuppressWarnings("unchecked")
  public V[] getValues(K key) {
    List<V> list = map.get(key);
    // Array.newInstance builds an array of the real value type, so callers get a V[] and not an
    // Object[]. It is sized to the list, so toArray fills that same array.
    V[] array = (V[])Array.newInstance(valueClass, list == null ? 0 : list.size());
    return list == null ? array : list.toArray(array);
  }

  public V[] get(K key) {
    return getValues(key);
  }

  public V[] getAll(K key) {
    return getValues(key);
  }

  public V[] getArray(K key) {
    return getValues(key);
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  /** キーの数 */
  public int size() {
    // Counts keys, not values: putting two values under one key gives 1.
    return map.size();
  }
}
