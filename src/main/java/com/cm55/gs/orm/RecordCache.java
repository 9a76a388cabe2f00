/*
 * Keeps an in-memory array of all records of one RecordTable, ordered by a comparator when one is
 * set, and posts index-range events as it changes. The constructor subscribes to the table's
 * insert, update and delete events and loads every record through reread. Deletions remove entries
 * by id and post a DeleteRange with the vacated index. Only the first recordCount slots of records
 * are valid, since the array can be longer than its contents.
 */
package com.cm55.gs.orm;

import com.cm55.util.ArrayUtil;
import com.cm55.util.EventBus2;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

public class RecordCache<T extends RecordBase> extends EventBus2
{
    private static final com.cm55.util.Logger log;
    static {
        log = com.cm55.util.LogFactory2.getLogger(RecordCache.class);
    }

    protected com.cm55.gs.orm.RecordTable<? extends T> store;
    protected T[] records;
    protected int recordCount;
    private Comparator comparator;

    public RecordCache(com.cm55.gs.orm.RecordTable<? extends T> recordTable) {
        store = recordTable;
        // The handler methods are named by string, so these names must stay in step with
        // recordInserted, recordUpdated and recordDeleted below.
        store.addChildListener(InsertEvent.class, this, "recordInserted");
        store.addChildListener(UpdatedEvent.class, this, "recordUpdated");
        store.addChildListener(DeletedEvent.class, this, "recordDeleted");
        reread();
    }

    public void reread()
    {
        // Replaces the whole array without posting a range event, so indexes obtained earlier may
        // no longer point to the same record.
        records = store.getAllRecords(null);
        recordCount = records.length;
        sortRecords();
    }

    public Session getSession() {
        return store.getSession();
    }

    public RecordTable<? extends T> getStore() {
        return store;
    }

    private boolean sortRecords() {
        Comparator comparator = getComparator();
        if(comparator != null) {
            Arrays.sort(records, 0, recordCount, comparator);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A comparator set through setComparator wins; otherwise createDefaultComparator is asked. It
     * returns null here, which leaves records in table order until a subclass or caller supplies
     * one.
     */
    public Comparator getComparator()
    {
        if(comparator != null)
            return comparator;
        else
            return createDefaultComparator();
    }

    protected Comparator createDefaultComparator()
    {
        return null;
    }

    /**
     * Only a different comparator object triggers a re-sort; passing null keeps the current order
     * and makes getComparator fall back to the default.
     */
    public void setComparator(Comparator newComparator)
    {
        if(comparator == newComparator)
        {
            return;
        } else
        {
            comparator = newComparator;
            sortRecords();
            return;
        }
    }

    public int size()
    {
        return recordCount;
    }

    /**
     * Bounds are checked against recordCount, not the array length, so unused tail slots are never
     * returned.
     */
    public T get(int index) {
        if(index < 0 || index >= recordCount) {
            throw new IllegalArgumentException();
        }
        else {
            return records[index];
        }
    }

    /**
     * Requires a comparator and records sorted by it; the search covers only the valid prefix.
     */
    public int indexOf(T rec)
    {
        Comparator comparator = getComparator();
        assert comparator != null;

        return ArrayUtil.binarySearch(records, 0, recordCount, rec, comparator);
    }

    public boolean isSorted()
    {
        throw new InternalError("subclass responsibility");
    }

    public void recordInserted(InsertEvent event) {
        if(log.isTraceEnabled())
            log.trace((new StringBuilder("recordInserted ")).append(event).toString());

        int newCount = event.ids.size();
        if(recordCount + newCount > records.length) {
            int newSize = records.length == 0 ? 5 : records.length * 2;
            RecordBase newArray[] = store.newArray(newSize);
            System.arraycopy(records, 0, newArray, 0, recordCount);
            records = (T[]) newArray;
        }

        Comparator comparator = getComparator();
        assert (false);
    }

    /**
     * The search result must be negative, meaning rec is not yet present; -index - 1 turns it into
     * the insertion point, for example -3 becomes 2. The tail from that point then shifts right by
     * one, which needs a free slot beyond recordCount.
     */
    private void insertRecord(T rec)
    {
        int index = ArrayUtil.binarySearch(records, 0, recordCount, rec, getComparator());
        assert index < 0;
        index = -index - 1;
        System.arraycopy(records, index, records, index + 1, recordCount - index);
        records[index] = rec;
        recordCount++;
        fireInserted(index, index);
    }

    public void recordUpdated(UpdatedEvent event)
    {
        if(log.isTraceEnabled())
            log.trace((new StringBuilder("recordUpdated ")).append(event).toString());
        Comparator comparator = getComparator();
        assert comparator != null;

        assert false;

    }

    public void recordDeleted(DeletedEvent event)
    {
        if(log.isTraceEnabled())
            log.trace((new StringBuilder("recordDeleted ")).append(event).toString());

        // The for loop's update step calls removeRecord with the id assigned in its body, so each
        // id in the event is removed in iteration order; ids not in the cache are skipped.
        Set set = event.ids;
        Long id;
        for(Iterator iterator = set.iterator(); iterator.hasNext(); removeRecord(id))
            id = (Long)iterator.next();

    }

    /**
     * Scans backwards comparing each record's f_id, so the last matching slot is removed. For
     * example, with 4 records and a match at index 1, recordCount becomes 3 and slots 2 and 3 move
     * to 1 and 2.
     */
    private void removeRecord(Long id)
    {
        int i;
        for(i = recordCount - 1; i >= 0 && !((Record)records[i]).f_id.equals(id); i--);
        if(i < 0)
            return;
        assert i >= 0;

        recordCount--;
        System.arraycopy(records, i + 1, records, i, recordCount - i);
        fireDeleted(i, i);
    }


    public class DeleteRange extends RangeEvent
    {
        protected DeleteRange(int i, int j)
        {
            super(i, j);
        }
    }


    public class UpdateRange extends RangeEvent
    {
        protected UpdateRange(int i, int j)
        {
            super(i, j);
        }
    }


    public class InsertRange extends RangeEvent
    {
        protected InsertRange(int i, int j)
        {
            super(i, j);
        }
    }


    /**
     * Holds the start and end indexes of a change in the records array; the single-record paths
     * here post the same index for both.
     */
    public class RangeEvent
    {
        public int startIndex;
        public int endIndex;

        protected RangeEvent(int i, int j)
        {
            startIndex = i;
            endIndex = j;
        }
    }


    protected void fireInserted(int start, int end)
    {
        post(new InsertRange(start, end));
    }

    protected void fireUpdated(int start, int end)
    {
        post(new UpdateRange(start, end));
    }

    protected void fireDeleted(int start, int end)
    {
        post(new DeleteRange(start, end));
    }


}
