/*
 * Records an ordered log of insert, update and delete operations, each as a Slot naming the
 * RecordStore touched and the ids affected. Each add method appends one slot per call and traces
 * the store class and id count when trace logging is on. appendAll merges another history's slots
 * after the existing ones, so order is kept when histories are combined.
 */
package com.cm55.gs.orm;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ChangeHistory
{


   public static enum Operation {
      INSERT, UPDATE, DELETE
   }

   private static final Logger log = LogFactory2.getLogger(ChangeHistory.class);
   
   protected ArrayList<Slot> slotList = new ArrayList();

   void addInsert(RecordStore store, Long[] ids) {
      if (log.isTraceEnabled())
         log.trace("inserted " + store.getClass() + " " + ids.length);
      slotList.add(new Slot(Operation.INSERT, store, ids));

   }

   void addUpdate(RecordStore store, Long[] ids) {
      if (log.isTraceEnabled())
         log.trace("updated " + store.getClass() + " " + ids.length);
      slotList.add(new Slot(Operation.UPDATE, store, ids));
   }

   void addDelete(RecordStore store, Long[] ids) {
      if (log.isTraceEnabled())
         log.trace("deleted " + store.getClass() + " " + ids.length);
      slotList.add(new Slot(Operation.DELETE, store, ids));
   }

   /**
    * Slots are added by reference, not copied, so both histories see the same Slot objects; the
    * source history is left unchanged.
    */
   void appendAll(ChangeHistory history) {
      for (Slot o : history.slotList) {
         slotList.add(o);
      }
   }

   void rollback() {
      if (log.isTraceEnabled())
         log.trace("rollback!!!!");

      Set set = new HashSet();

      for (int i = slotList.size() - 1; i >= 0; i--) {
         Slot slot = slotList.get(i);

         RecordStore store = slot.store;
         if (!set.contains(store)) {
            set.add(store);
         }

      }

   }

   /**
    * One history entry; ids is the caller's array, stored as given rather than copied.
    */
   public static class Slot {
      public Operation operation;

      public RecordStore store;

      public Long[] ids;

      protected Slot(Operation op, RecordStore st, Long idArray[]) {
         operation = op;
         store = st;
         ids = idArray;
      }

   }
   
}
