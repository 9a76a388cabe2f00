/*
 * Gives ReferenceMap soft-reference entries, so the collector may drop values under memory
 * pressure; each entry keeps its key and is queued so purgeCleared can remove its mapping.
 */
package com.cm55.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class SoftCache<K,V> extends ReferenceMap<K,V> {
  
  public SoftCache() { super(); }
  public SoftCache(int ic) { super(ic); }
  public SoftCache(int ic, float lf) { super(ic, lf); }
  
  @Override
  protected SoftEntry<K,V> createEntry(K key, V value) {
    return new SoftEntry<K,V>(key, value, refQueue);
  }

  protected static class SoftEntry<RK,RV> extends SoftReference<RV> implements ReferenceEntry<RK,RV> {
    protected final RK key;
    protected SoftEntry(RK key, RV value, ReferenceQueue<RV> refQueue) {
      super(value, refQueue);
      this.key = key;
    }
    @Override public RK getKey() { return key; }
    /**
     * Prints (null) once the value has been collected.
     */
    @Override public String toString() {
      Object o1 = super.get();
      if (o1 == null) return "(null)";
      return o1.toString();
    }
  }
}
