/*
 * Mutable three-value tuple whose equality compares all three fields with equals. StringTriple
 * fixes every type to String.
 */
package com.cm55.util;

public class Triple<T, S, R> {

	public T first;
	public S second;
	public R third;

	public Triple(T first, S second, R third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public int hashCode() {
		// The sum of the parts' hash codes, which is consistent with equals. Every field must be
		// non-null here and in equals.
		return first.hashCode() + second.hashCode() + third.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Triple<?,?,?>)) return false;
		Triple<?,?,?> that = (Triple<?,?,?>)o;
		if (!that.first.equals(first)) return false;
		if (!that.second.equals(second)) return false;
		if (!that.third.equals(third)) return false;
		return true;
	}

	public static class StringTriple extends Triple<String,String,String> {
		public StringTriple(String first, String second, String third) {
			super(first, second, third);
		}
	}

}
