/*
 * Defines per-record locking: tryLock returns null when the caller now holds the lock, and
 * otherwise the object that holds it. EmptyLockManager keeps this in memory with two maps kept in
 * step: lockedBy maps a record id to its owner, and lockedIds maps an owner to its ids. Every call
 * acts for the owner returned by getLocker, which in this class is always the same single object.
 */
package com.cm55.gs.orm;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface LockManager {

  Object tryLock(Long id);
  
  void unlock(Long id);
  
  void unlockAll();

  class EmptyLockManager implements LockManager 
  {
    private static final Logger log = LogFactory2.getLogger(EmptyLockManager.class);
    
    private Object lockerKey = new Object();
    
    protected Map<Long, Object> lockedBy;     
    
    protected Map<Object, Set<Long>> lockedIds;
  
    
    public EmptyLockManager() {
      if (log.isTraceEnabled()) {
        log.trace("LockManager.Empty created");
      }
      lockedBy = new HashMap<Long, Object>();
      lockedIds = new HashMap<Object, Set<Long>>();
    }
      
    
      
    /**
     * Locking an id this owner already holds returns null and changes nothing, so repeated calls
     * do not stack.
     */
    public Object tryLock(Long id) {
      Object locker = this.getLocker();
      Set<Long> lockings = lockedIds.get(locker);
      if (lockings == null) {
        lockings = new HashSet<Long>();
        lockedIds.put(locker, lockings);
      }

      // そのレコードに既にロックをかけていた場合？
      if (lockings.contains(id)) {
        return null;
      }

      // 別のオブジェクトにロックされているか？
      Object other = lockedBy.get(id);
      if (other != null) return other;
      
      // とにかくロックしてみる
      lockings.add(id);
      lockedBy.put(id, locker);
      return null;
    }

    
    /**
     * Requires the id to be held by the current owner, checked by assertions, and removes it from
     * both maps.
     */
    public void unlock(Long id) 
    {
      Object locker = getLocker();
      
      if (log.isTraceEnabled())
        log.trace("unlock " + locker + " " + id);
      
      Set<Long> lockings = lockedIds.get(locker);
      assert lockings != null;
      assert lockings.contains(id);
      lockings.remove(id);      
      
      lockedBy.remove(id);            
    }      
    
    public void unlockAll() {
      Object locker = getLocker();
      if (log.isTraceEnabled())
        log.trace("unlockAll");
      
      Set<Long> ids = lockedIds.get(locker);
      if (ids == null) return;
      for (Long id: ids) {
        lockedBy.remove(id);
      }
    }
  
    public Object getLocker() {
      return lockerKey;
    }

  }

}
