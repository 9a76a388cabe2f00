/*
 * Converts an array or collection of source elements into an array, list or set, calling the
 * subclass's convert once per element in source order. convertToArray and convertToSet both build
 * on convertToArrayList.
 */
package com.cm55.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 配列を別の配列に変換する
 */
public abstract class ArrayConverter<S, D> {

	/** 生成する配列の型。配列の要素がこれ以上の型を持つ時はnullにする */
	protected Class<D> elementClass;

	public ArrayConverter(Class<D> elementClass) {
		this.elementClass = elementClass;
	}

	/** 要素を一つ変換する */
	@SuppressWarnings("unchecked")
  protected abstract D convert(S source);

	public D[] convertCollection(Collection<S> coll) {
	  return convertToArray(coll.toArray());
	}
	
	/** 変換する。要素はDを継承 */
	@SuppressWarnings("unchecked")
	public D[] convertToArray(Object[] src) {
		ArrayList<D> list = convertToArrayList(src);
		Class<D> clazz = elementClass;
		if (clazz == null) {
			// With no elementClass, the component type is the runtime class of the first converted
			// element. An empty source therefore throws IndexOutOfBoundsException here, and a null
			// first result throws NullPointerException.
			clazz = (Class<D>)list.get(0).getClass();
		}
		D[] array = (D[])Array.newInstance(clazz, list.size());
		return list.toArray(array);
	}

	public ArrayList<D> convertToArrayList(Object[] src) {
		ArrayList<D> list = new ArrayList<D>(src.length);
		for (Object s : src) {
			list.add(convert((S)s));
		}
		return list;
	}

	/** 変換する。要素はD */
	public List<D> convertToList(Object[] src) {
		ArrayList<D> list = new ArrayList<D>(src.length);
		for (Object s : src) {
			list.add(convert((S)s));
		}
		return list;
	}

	/** 変換する。要素はD */
	public Set<D> convertToSet(Object[] src) {
		// Elements that are equal after conversion collapse into one entry, and iteration order is
		// HashSet's, not the source's.
		Set<D> set = new HashSet<D>(src.length);
		for (D dst : convertToArrayList(src)) {
			set.add(dst);
		}
		return set;
	}

	/** D[]をList<D>に変換する */
	public static <D> ArrayList<D> toArrayList(D[] array) {
		return new ArrayList<D>(Arrays.asList(array));
	}
}
