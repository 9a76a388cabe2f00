/*
 * Static helpers for arrays. Reversal works in place, while copy, flatten, compact and append
 * return new arrays. Where a new array must carry a type, it comes from a Class argument or the
 * input's runtime component type.
 */
package com.cm55.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 配列のユーティリティ
 */
public class ArrayUtil {

  /** 配列全体を逆順にする */
  public static void reverse(char[] array) {
    // Two indexes meet in the middle, so an odd-length array keeps its center element in place.
    for (int i = 0, j = array.length - 1; i < j; i++, j--) {
      char c = array[i];
      array[i] = array[j];
      array[j] = c;
    }
  }

  /** 配列全体を逆順にする */
  public static <T> void reverse(T[] array) {
    reverse(array, 0, array.length);
  }

  /** from（含む）からto（含まない）までを逆順にする */
  public static <T> void reverse(T[] array, int from, int to) {
    // An empty or one-element range (to - from under 2) swaps nothing.
    for (int i = from, j = to - 1; i < j; i++, j--) {
      T o = array[i];
      array[i] = array[j];
      array[j] = o;
    }
  }

  /**
   * nullなら空の配列。空の配列は呼び出し側で型が決まる可変長引数として作られるので，
   * emptyは渡さない。
   */
  @SafeVarargs
  public static <T> T[] nullToEmpty(T[] array, T... empty) {
    // A non-null array is returned as the same instance, not a copy.
    return array != null ? array : empty;
  }

  /** fromからtoまでのソート済みの範囲を探す。見つからない時は (-(挿入位置) - 1) */
  public static <T> int binarySearch(T[] array, int from, int to, T key, Comparator<? super T> comparator) {
    // The range must be sorted by the same comparator; searching 4 in {1, 3, 5} gives insertion
    // point 2, returned as -3.
    return Arrays.binarySearch(array, from, to, key, comparator);
  }

  /** 同じ型の複製 */
  public static <T> T[] copy(T[] array) {
    // clone is shallow: the new array holds the same element objects.
    return array.clone();
  }

  public static <T> T[] copyArray(T[] array) {
    return copy(array);
  }

  /** 配列の配列を順につないだ一つの配列 */
  @SuppressWarnings("unchecked")
  public static <T> T[] flatten(Class<T> clazz, T[][] arrays) {
    List<T> list = new ArrayList<T>();
    for (T[] a : arrays) list.addAll(Arrays.asList(a));
    // clazz sets the result's component type, which the erased T[][] cannot supply.
    return list.toArray((T[])Array.newInstance(clazz, list.size()));
  }

  /** nullの要素を除いた，同じ型の配列 */
  @SuppressWarnings("unchecked")
  public static <T> T[] compact(T[] array) {
    List<T> list = new ArrayList<T>();
    for (T o : array) if (o != null) list.add(o);
    // The component type is taken from the input's runtime class, so {a, null, b} in a String[]
    // gives the String[] {a, b}.
    return list.toArray((T[])Array.newInstance(array.getClass().getComponentType(), list.size()));
  }

  /** 末尾に一つ加えた配列。arrayがnullなら要素一つの配列 */
  @SuppressWarnings("unchecked")
  public static <T> T[] append(T[] array, T value, Class<T> clazz) {
    int length = array == null ? 0 : array.length;
    // A new array is always made, one longer than the input, which is left unchanged.
    T[] result = (T[])Array.newInstance(clazz, length + 1);
    if (array != null) System.arraycopy(array, 0, result, 0, length);
    result[length] = value;
    return result;
  }
}
