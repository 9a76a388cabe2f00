package com.cm55.util;

/**
 * Mutable two-value tuple whose equality compares both fields with equals.
 */
public class Pair<T, S> {

	public T first;
	public S second;
	
	public Pair(T first, S second) {
		this.first = first;
		this.second = second;
	}
	
	@Override
	public int hashCode() {
		// The sum of the parts' hash codes, so a pair and its swapped form hash alike. Both fields
		// must be non-null here and in equals.
		return first.hashCode() + second.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair<?,?>)) return false;
		Pair<T,S> that = (Pair<T,S>)o;
		if (!that.first.equals(first)) return false;
		if (!that.second.equals(second)) return false;
		return true;
	}
	
	@Override 
	public String toString() {
		return "" + first + "," + second;
	}
	
}
