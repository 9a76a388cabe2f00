/*
 * Keeps values for a set of keys, loaded in batches through fetchValues, which subclasses supply.
 * A strong current set (keys and map) answers get. A soft-referenced holder accumulates everything
 * fetched so far, so a later request can be served without fetching again while the garbage
 * collector has not cleared it. ensureKeys must cover a key before get is called for it.
 */
package com.cm55.gs.orm;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class LazyMapCache<K, V>
{
   protected Session session;
   private Set<K> keys;
   private Map<K,V> map;
   private SoftReference<SoftHolder> softRef;

   protected LazyMapCache(Session conn)
   {
      session = conn;
   }
   
   public void load(K keys[], int start, int count)
   {
      Set<K> ks = new HashSet<K>(count);
      for(int i = 0; i < count; i++)
         ks.add(keys[start + i]);

      ensureKeys(ks);
   }

   /**
    * Example: ensureKeys({1,2}) fetches {1,2}. ensureKeys({2,3}) misses both levels, fetches only
    * {2,3} and makes that current, while the holder grows to {1,2,3}. ensureKeys({1}) then adopts
    * the holder's own set and map as current, so the two levels share objects until the next
    * fetch.
    */
   public void ensureKeys(Set<K> targetKeys)
   {
      if(keys != null && keys.containsAll(targetKeys))
         return;
      
      SoftHolder holder = getSoftHolder(false);
      if(holder != null && holder.keys.containsAll(targetKeys)) {
         keys = holder.keys;
         map = holder.map;
         return;
      }

      keys = new HashSet<K>(targetKeys.size());
      keys.addAll(targetKeys);
      
      map = fetchValues(keys);

      holder = getSoftHolder(true);
      holder.keys.addAll(keys);
      holder.map.putAll(map);
   }

   /**
    * The base throws InternalError, so subclasses must override this to return values for the
    * given keys.
    */
   protected Map<K, V> fetchValues(Set<K> targetKeys)
   {
      throw new InternalError();
   }

   public V get(K key)
   {
      if(!keys.contains(key))
         throw new InternalError();
      else
         return map.get(key);
   }

   public V getOrLoad(K key) throws SQLException
   {
      Set<K> ks = new HashSet(1);
      ks.add(key);
      ensureKeys(ks);
      return get(key);
   }

   /**
    * Drops only the strong set; the soft holder stays and can refill it. clear also discards the
    * holder.
    */
   public void release()
   {
      keys = null;
      map = null;
   }

   public void clear()
   {
      release();
      softRef = null;
   }

   public void remove(K key)
   {
      if(keys != null)
         keys.remove(key);
      if(map != null)
         map.remove(key);
      SoftHolder softHolder = getSoftHolder(false);
      if(softHolder != null)
      {
         softHolder.keys.remove(key);
         softHolder.map.remove(key);
      }
   }

   private class SoftHolder
   {

      private Set<K> keys;
      private Map<K,V> map;

      private SoftHolder()
      {
         keys = new HashSet();
         map = new HashMap();
      }
   }


   /**
    * With create false, returns the holder, or null if none exists or it was collected. With
    * create true, replaces a missing or cleared holder with an empty one.
    */
   private SoftHolder getSoftHolder(boolean create)
   {
      SoftHolder softHolder = null;
      if(softRef != null)
         softHolder = softRef.get();
      if(!create)
         return softHolder;
      if(softHolder == null)
         softRef = new SoftReference(softHolder = new SoftHolder());
      return softHolder;
   }
   
}
