/*
 * Keeps elements as the keys of a WeakHashMap that all map to the shared PRESENT marker, so an
 * element disappears once nothing else strongly references it, and size and iteration may shrink
 * at any time. Set operations delegate to the map, so membership follows the elements' equals and
 * hashCode.
 */
package com.cm55.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Collectionとは異なり、WeakSetに収容された要素は外部から参照されなくなれば自動的に削除される。
 */
public class WeakSet<T> extends AbstractSet<T> implements Cloneable, Set<T> {
  private static final Object PRESENT = new Object();
  private transient WeakHashMap<T,Object> map;
  public WeakSet() { map = new WeakHashMap<T, Object>(); }  
  @Override
  public boolean add(T obj) {
    // put returns the previous value, which is null only for a new key, so add reports true just
    // when the element was absent.
    return map.put(obj, PRESENT) == null;
  }
  @Override
  public boolean remove(Object obj) {
    return map.remove(obj) == PRESENT;
  }
  @Override
  public void clear() {
    map.clear();
  }
  @Override
  public boolean isEmpty() { return map.isEmpty(); }
  @Override
  public int size() {
    return map.size();
  }
  @Override
  public boolean contains(Object obj) { return map.containsKey(obj); }
  @Override
  public Iterator<T> iterator() { return map.keySet().iterator(); }
  @Override
  public Object clone() {
    try {
      @SuppressWarnings("unchecked")
      WeakSet<T> s = (WeakSet<T>) super.clone();
      // The copy gets its own map filled with the current elements; otherwise the field-by-field
      // clone would share one map between both sets.
      s.map = new WeakHashMap<T,Object>();
      for (Iterator<T> it = map.keySet().iterator(); it.hasNext(); ) {
        s.add(it.next());
      }
      return s;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
  private synchronized void writeElements(ObjectOutputStream s) throws IOException {
    s.defaultWriteObject();
    // Writes the count before the elements, which is the layout readObject reads back.
    s.writeInt(map.size());
    for (Iterator<T> i = map.keySet().iterator(); i.hasNext();) {
      s.writeObject(i.next());
    }
  }
  @SuppressWarnings("unchecked")
  private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    int size = s.readInt();
    // Rebuilds the transient map, sized at least 11, from the count and the elements that follow
    // it.
    map = new WeakHashMap<T,Object>(size<11 ? 11 : size);
    for (int i=0; i<size; i++) {
      T e = (T) s.readObject();
      map.put(e, PRESENT);
    }
  }
}
