/*
 * ReferenceMap variant whose entries hold values through weak references registered on the map's
 * refQueue. A value can therefore be reclaimed once nothing else refers to it, while the entry
 * keeps a strong reference to the key.
 */
package com.cm55.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakCache<K,V> extends ReferenceMap<K,V> {

	public WeakCache() {
	}

	public WeakCache(int initialCapacity) {
		super(initialCapacity);
	}

	public WeakCache(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	protected ReferenceEntry<K, V> createEntry(K key, V value) {
		return new WeakEntry<>(key, value, refQueue);
	}

	protected static class WeakEntry<RK,RV> extends WeakReference<RV>
	implements ReferenceEntry<RK, RV> {

		protected final RK key;

		protected WeakEntry(RK key, RV value, ReferenceQueue<RV> refQueue) {
			super(value, refQueue);
			this.key = key;
		}

		public RK getKey() {
			return key;
		}

		@Override
		public String toString() {
			Object o = super.get();
			// A cleared reference prints as "(null)".
			if (o == null) return "(null)";
			return o.toString();
		}
	}
}
