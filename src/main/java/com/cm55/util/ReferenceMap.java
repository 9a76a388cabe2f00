/*
 * Implements a Map whose values are held through references built by the subclass's createEntry,
 * so the garbage collector may clear them. Each entry is registered with refQueue and remembers
 * its key. put, remove, size and clear first call purgeCleared, which drains the queue and drops
 * mappings whose entry was cleared. get, containsKey, values and forEachEntry do not purge; they
 * skip cleared values instead. A null value is stored as a null entry, so its key stays present.
 * keySet, entrySet, containsValue and putAll throw UnsupportedOperationException.
 */
package com.cm55.util;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 参照を利用したMap実装。参照が有効なインスタンスだけが保持される。 参照種別は実装クラスが持つ。
 */
public abstract class ReferenceMap<K, V> implements Map<K, V> {

  // 実際に保持されているエントリ。値はReferenceEntryインスタンスとなっている
  private final HashMap<Object, ReferenceEntry<K, V>> hashMap;

  // リファレンスはGCによって消されるので、GCされて消された参照を取り出すためにReferenceQueueを利用する
  protected final ReferenceQueue<V> refQueue;

  /* ********************************************************************** */
  /*                                                                        */
  /* コンストラクタ */
  /*                                                                        */
  /* ********************************************************************** */
  
  protected ReferenceMap() {
    refQueue = new ReferenceQueue<V>();
    hashMap = new HashMap<Object, ReferenceEntry<K, V>>();
  }
  
  protected ReferenceMap(int initCapa) {
    refQueue = new ReferenceQueue<V>();
    hashMap = new HashMap<Object, ReferenceEntry<K, V>>(initCapa);
  }
  
  protected ReferenceMap(int initCapa, float loadFactor) {
    refQueue = new ReferenceQueue<V>();
    hashMap = new HashMap<Object, ReferenceEntry<K, V>>(initCapa, loadFactor);
  }

  /* ********************************************************************** */
  /*                                                                        */
  /* パブリックメソッド */
  /*                                                                        */
  /* ********************************************************************** */

  /**
   * 指定されたリファレンス型、キーでエントリをマップに登録する。
   */
  public V put(K key, V value) {

    purgeCleared();

    ReferenceEntry<K, V> refValue = null;
    if (value != null) {
      refValue = createEntry(key, value);
    }
    // The old entry is cleared below once it has been replaced; if it reaches the queue anyway,
    // purgeCleared leaves the new mapping alone because of its identity check.
    refValue = hashMap.put(key, refValue); // 以前keyに対応するものがあれば、それが返る
    if (refValue == null) {
      return (null);
    }

    // 以前の値を得る
    V oldValue = refValue.get();
    
    // 値を捨てる
    if (oldValue != null) {
      refValue.clear();
    }
    
    return (oldValue);
  }
  
  protected abstract ReferenceEntry<K, V> createEntry(K key, V value);

  /**
   * 可能ならばkeyに対応する値を返す。
   */
  public V get(Object key) {
    ReferenceEntry<K, V> refValue = hashMap.get(key);
    if (refValue == null) {
      return (null);
    }

    // 値を取り出して返す
    return (refValue.get());
  }

  public V remove(Object key) {
    // クリアされたエントリを削除する
    purgeCleared();

    ReferenceEntry<K, V> refValue = hashMap.remove(key);
    if (refValue == null) {
      return (null);
    }

    // 以前の値を得る
    V oldValue = refValue.get();
    if (oldValue != null) {
      refValue.clear();
    }

    return (oldValue);
  }

  /**
   * A key mapped to a null value counts as present; a key whose value was collected does not, even
   * before its entry is purged.
   */
  public boolean containsKey(Object key) {
    // マップにkeyがなければ特に問題なく無い
    if (!hashMap.containsKey(key)) {
      return (false);
    }

    ReferenceEntry refValue = hashMap.get(key);
    if (refValue == null) {
      return (true);
    }

    // 参照先が残っていればtrue
    return (refValue.get() != null);
  }

  /**
   * refQueueをポーリングし、クリアされた（＝中の値はもう参照出来ない）参照を削除する。 このメソッドは，put, remove, size, clearの呼び出し時に呼ばれる。
   */
  protected void purgeCleared() {
    // Example: put("a", v1) creates e1, then put("a", v2) creates e2; if e1 later comes off the
    // queue, hashMap.get("a") returns e2, not e1, so the live mapping for "a" stays.
    for (;;) {
      // refQueue中に参照がなければ、nullが返される・・。中に参照あれば、それが返る。
      ReferenceEntry refValue = (ReferenceEntry<K, V>) refQueue.poll();
      if (refValue == null) {
        return  ;
      }

      // 参照に対応するキーを持ってくる
      Object key = refValue.getKey();

      // refQueue中のreferenceから取ってきたkeyにより、hashMapからgetすると、まだ生きている場合がある。

      // key一致し、かつ、値が一致する場合のみ、hashMapから削除する
      // 同一性判定しないと、後から登録されたものが有効なのに削除してしまう
      if (hashMap.get(key) == refValue) {
        // だからhashMapからも削除する
        hashMap.remove(key);
      }

    }
  }

  /**
   * Counts every mapping left after purging, including keys mapped to null.
   */
  public int size() {
    // クリアされたエントリを削除する
    purgeCleared();
    return (hashMap.size());
  }

  public boolean isEmpty() {
    return (size() == 0);
  }

  public void clear() {
    purgeCleared();
    hashMap.clear();
  }

  public interface EntryVisitor {
    public void visit(Object key, Object value);
  }

  /**
   * Visits keys mapped to null with a null value and skips keys whose value was collected. The
   * visitor must not put or remove on this map, because the walk iterates the backing HashMap
   * directly.
   */
  public void forEachEntry(EntryVisitor scanner) {

    Iterator it = hashMap.entrySet().iterator();
    while (it.hasNext()) {

      // ハッシュマップのエントリを取得
      Map.Entry entry = (Map.Entry) it.next();

      // 値を取出す
      ReferenceEntry refValue = (ReferenceEntry) entry.getValue();

      // もしnullでなければ、値を取出す
      Object value = null;
      if (refValue != null) {
        // 値を取り出す
        value = refValue.get();
        // 値を取り出すことが出来なければ、スキップ
        if (value == null) {
          continue;
        }
      }

      // キーと値でvisitする。
      scanner.visit(entry.getKey(), value);
    }
  }

  public boolean containsValue(Object o) {
    throw new UnsupportedOperationException();
  }

  public void putAll(Map m) {
    throw new UnsupportedOperationException();
  }

  public Set<K> keySet() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a new list of the values still reachable, leaving out null values and collected ones.
   */
  public Collection<V> values() {
    ArrayList<V> result = new ArrayList<V>();
    for (ReferenceEntry<K, V> refValue : hashMap.values()) {
      if (refValue == null)
        continue;
      V value = refValue.get();
      if (value == null)
        continue;
      result.add(value);
    }
    return (result);
  }

  public Set<Map.Entry<K, V>> entrySet() {
    throw new UnsupportedOperationException();
  }

  /**
   * Implemented by the subclass's reference type; getKey lets purgeCleared find the mapping for a
   * reference taken from the queue.
   */
  protected interface ReferenceEntry<RK, RV> {

    /**
     * エントリのキーを得る。refQueueから取り出した参照に対応するキーはこれで得る。
     */
    public RK getKey();

    /**
     * エントリの値を得る。
     */
    public RV get();

    /**
     * エントリの値をクリアする。 値への参照は無くなる。
     */
    public void clear();
  }


  
}
