/*
 * Holds the ordered columns of one table layout and serves cell values for record ids read through
 * those columns. Values for a batch of ids are loaded by every column in loadValues and cached in
 * a soft-referenced map keyed by id and then column; the whole cache is dropped on any IdEvent
 * from the stores of the columns' record types. A Session must be set before values are read;
 * changing the columns or the session clears the cache and removes the listeners, which the next
 * load registers again. Copies are made by serialization, after which session, cache and listening
 * state start empty.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.IdEvent;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ObjectSerializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * VarCol配列
 */
@Bean
public class VarColArray implements Serializable, Cloneable, List<VarColumn<?,?>>{

  private static final long serialVersionUID = 1L;
  private static final Logger log = LogFactory2.getLogger(VarColArray.class);

  /**
   * Creation time in milliseconds; clone and deserialization keep it, because deserialization
   * restores fields without running this class's constructor, so a copy shares its original's
   * identity.
   */
  protected final long identity;

  protected VarColArray() { 
    identity = System.currentTimeMillis();
  }
  
  /** 
   * VarColumn[]から作成する
   */
  public VarColArray(VarColumn<?,?>[] varColumns) { 
    this();
    for (VarColumn<?,?> col: varColumns) {
      // Each column is cloned so the caller's columns stay unowned and unchanged; the clone has no
      // owner, which add requires.
      VarColumn<?,?> v = (VarColumn<?,?>)col.clone();
      add(v);
    }
  }
  
  /** 
   * class[]から作成する
   */
  public VarColArray(Class<VarColumn<?, ?>>[] columnClasses) {
    this();
    setColumnClasses(columnClasses);
  }
  
  protected String name = "(無題)";
  
  /** 
   * カラム配列名称取得
   */
  public String getName() {
    return name;
  }
  public String getTitle() {
    StringBuilder buf = new StringBuilder();
    buf.append(name);
    if (countingSpan == null) buf.append("　[集計範囲指定無し]"); 
    else buf.append("　[" + countingSpan.getTitle() + "：" + countingSpan.getRangeString() + "]");
    return buf.toString();
  }
  public void setName(String name) {
    this.name = name;
  }

  protected CountingSpan countingSpan;
  public CountingSpan getCountingSpan() { return countingSpan; }
  public void setCountingSpan(CountingSpan value) { countingSpan = value; }

  
  
  
  
  
  /**
   * Cached cell values are keyed by these column objects, not by their position.
   */
  protected List<VarColumn<?,?>> columns = new ArrayList<>();

  public VarColumn<?,?>[] getColumns() {
    // Returns a fresh array, so changing it does not change the layout.
    return columns.toArray(new VarColumn[0]);
  }

  public long getIdentity() {
    return identity;
  }
  
  
  
  
  
  
  
  public void setColumnClasses(Class<VarColumn<?,?>>[] columnClasses) {
    columns = new ArrayList<VarColumn<?,?>>();
    clearCache();
    try {
      // Each class is instantiated through its no-argument constructor; any failure is rethrown as
      // UnsupportedOperationException without the original cause, and the columns created before
      // it stay in the new list.
      for (Class<VarColumn<?,?>> columnClass: columnClasses) add(columnClass.newInstance());
    } catch (Exception ex) {
      throw new UnsupportedOperationException();
    }    
  }
  
  @Override
  public Iterator<VarColumn<?,?>> iterator() {
    return columns.iterator();
  }

  @Override
  public int size() {
    return columns.size();
  }
  
  @Override
  public VarColumn<?,?>get(int col) {
    return columns.get(col);
  }
  
  @Override
  public boolean add(VarColumn<?,?> column) {
    add(columns.size(), column);
    return true;
  }

  @Override
  public void add(int index, VarColumn<?, ?> column) {
    // A column may belong to only one array at a time.
    assert column.owner == null;
    column.owner = this;
    columns.add(index, column);
    column.clearCache();
    // Adding a column can change the set of record types, so the data cache is dropped and the
    // listeners are removed; the next load registers them again.
    reset();
  }

  @Override
  public VarColumn<?,?> remove(int index) {
    // An out-of-range index returns null instead of throwing.
    if (index < 0 || index >= columns.size()) return null;
    VarColumn<?,?> old = columns.remove(index);
    old.owner = null;
    old.clearCache();
    reset();
    return old;
  }
  
  @Override
  public VarColumn<?,?> set(int index, VarColumn<?,?> newColumn) {
    // Like add() and remove(), this clears caches and stops listening. It is done before the
    // replacement so that listeners for the old record types are removed.
    assert newColumn.owner == null;
    reset();
    VarColumn<?,?> old = columns.get(index);
    old.owner = null;
    newColumn.owner = this;
    columns.set(index, newColumn);
    newColumn.clearCache();
    return old;
  }
  
  public int moveColumnUp(int index) { 
    // Returns the column's new index, or -1 when it is already first or out of range; for example,
    // index 2 moves to 1 and 1 is returned. No reset is needed, since cached values are keyed by
    // column and the record types do not change.
    if (index <= 0 || index >= columns.size()) return -1;
    VarColumn<?,?> vc = columns.remove(index);
    columns.add(--index, vc);
    return index;
  }
  
  public int moveColumnDown(int index) { 
    // Valid indexes run from 0 to size−2; for example, index 0 in a 3-column array moves to 1 and
    // 1 is returned.
    if (index < 0 || index >= columns.size() - 1) return -1;
    VarColumn<?,?> vc = columns.remove(index);
    columns.add(++index, vc);
    return index;
  }
  
  /**
   * Transient: deserialized or cloned arrays have no session until setSession is called.
   */
  protected transient Session session;
  
  public final Session getSession() { return session; }
  public final void setSession(Session session) {
    if (log.isTraceEnabled()) log.trace(getIdentity() + " setSession " + session);
    // Setting the same session keeps the cache and listeners; a different one first removes the
    // listeners from the old session's stores, which needs the old session still in the field.
    if (this.session == session) return;
    reset();
    this.session = session;
  }
  
  private void reset() {
    // Both the cache and the listeners are restored lazily by the next loadValues.
    clearCache();
    stopListening();
  }
  

  /** 
   * 変更を継続的に監視し、必要によってキャッシュを破棄する
   */
  private transient boolean listening;
  
  @SuppressWarnings("unchecked")
  protected void startListening() {
    // loadValues calls this on every load; the flag keeps the listeners from being registered
    // twice.
    if (listening) return;
    listening = true;
    if (log.isTraceEnabled()) log.trace("ensureListening");
    
    // レコードタイプを取得する
    Set<Class<? extends Record>> set = new HashSet<>();    
    // The set merges record types shared by several columns, so each store gets one listener.
    for (VarColumn<?,?> column: columns) set.addAll(column.getRecordTypes());
    
    // recTypeに対するモデルイベントを受け取る
    for (Class<? extends Record> recType: set) {
      Class<? extends Record> clazz = (Class<? extends Record>)EntityMapping.getMapping(recType).getEntityClass();
      // The listener is bound by the method name "clearCache", so renaming that method breaks
      // invalidation; any IdEvent on these stores drops the whole cache.
      session.getStore(clazz).addListener(IdEvent.class, this, "clearCache");
    }
  }

  @SuppressWarnings("unchecked")
  private void stopListening() {
    if (!listening) return;
    listening = false;
    if (log.isTraceEnabled()) log.trace("ensureNotListening");
    
    // レコードタイプを取得する
    Set<Class<? extends Record>> set = new HashSet<>();    
    // Record types are recomputed from the current columns, so only the stores of those types are
    // unregistered.
    for (VarColumn<?,?> column: columns) set.addAll(column.getRecordTypes());
    
    // recTypeに対するモデルイベントの受信をやめる
    for (Class<? extends Record> recType: set) {
      Class<? extends Record> clazz = (Class<? extends Record>)EntityMapping.getMapping(recType).getEntityClass();
      session.getStore(clazz).removeListener(IdEvent.class, this);
    }
  }

  /** レコードIDに対応する値を取得する */
  public <R extends Record, T> Object[] getRowData(Long id) {
    Object[] rowData = new Object[columns.size()];
    // A null id yields an array of nulls, one per column, without touching the store.
    if (id == null) return rowData;
    
    for (int col = 0; col < columns.size(); col++) {
      @SuppressWarnings("unchecked")
      VarColumn<R,T> varColumn = (VarColumn<R,T>)columns.get(col);
      // Each cell is read through the cache and then converted by its column into the object the
      // table shows.
      rowData[col] = varColumn.toCellValue(getCellValue(id, col));
    }

    if (log.isTraceEnabled()) {
      StringBuilder buf = new StringBuilder();
      for (Object data: rowData) buf.append(data + ",");
    }
    return rowData;
  }

  /** レコードIDに対応する文字列を取得する */
  public String[] getRowStrings(Long id) {    
    String result[] = new String[columns.size()];
    // Each string comes from getCellString, so a cell that is not cached is loaded on demand.
    for (int i = 0; i < result.length; i++) result[i] = getCellString(id, i);
    return result;
  }
  
  public <R extends Record,T> String formatValue(int col, T data) {
    @SuppressWarnings("unchecked")
    VarColumn<R, T> column = (VarColumn<R, T>)columns.get(col);
    return column.valueToString(data);
  }
  
  /**
   * Maps record id to a map from column to value; it is held softly so the collector can drop it
   * under memory pressure, after which the next read rebuilds it.
   */
  private transient SoftReference<?> dataCacheRef;
  
  /** 指定されたセルの値を取得する */
  @SuppressWarnings("unchecked")
  private <R extends Record,T> T getCellValue(Long id, int col) {
    VarColumn<R, T> column = (VarColumn<R, T>)columns.get(col);

    // もしdataCacheがnullなら補充する
    Map<Long, Map<VarColumn<R,T>, T>> dataCache = null;
    // The referent may already have been collected, which leaves dataCache null.
    if (dataCacheRef != null) dataCache = (Map<Long, Map<VarColumn<R,T>, T>>) dataCacheRef.get();
    
    T value = null;
    // データキャッシュがあれば
    if (dataCache != null) {
      Map<VarColumn<R,T>, T> columnToData = dataCache.get(id);
      if (columnToData != null) value = dataCache.get(id).get(column);
    }
    // データキャッシュがないか、該当するデータがないなら
    if (value == null) {
      // A cached null value also lands here, but loadValues skips ids already cached, so the store
      // is not read again; ids that no column returned are absent and are retried on every read.
      Set<Long> ids = new HashSet<Long>();
      ids.add(id);
      dataCache = loadValues(ids);
      // Null is returned if no column returned a record for the id, because dataCache then has no
      // entry for it.
      Map<VarColumn<R,T>, T> columnToData = dataCache.get(id);
      value = columnToData == null ? null : columnToData.get(column);
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  public <R extends Record, T> String getCellString(Long id, int col) {
    // Any index at or past the column count shows ???, so a stale index does not throw.
    if (columns.size() <= col) return "???";
    VarColumn<R, T> column = (VarColumn<R, T>)columns.get(col);

    T value = getCellValue(id, col);
    return column.valueToString(value);
  }
  
  /**
   * Loads every column's values for the ids not yet cached, with one loadValueMap call per column
   * for the whole batch, and returns the live cache map.
   */
  @SuppressWarnings("unchecked")
  private <R extends Record,T> Map<Long, Map<VarColumn<R,T>, T>> loadValues(Set<Long> ids) {
    // もしdataCacheがnullなら作成し、キャッシュに存在しないidの値のみ読み込む
    Map<Long, Map<VarColumn<R,T>, T>> dataCache = null;
    if (dataCacheRef != null) dataCache = (Map<Long, Map<VarColumn<R,T>, T>>) dataCacheRef.get();
    if (dataCache == null) dataCache = new HashMap<Long, Map<VarColumn<R,T>, T>>();
    // The reference is rewrapped on every call, and the local variable keeps the map reachable
    // until this method returns.
    dataCacheRef = new SoftReference<Map<Long, Map<VarColumn<R,T>, T>>>(dataCache);

    Set<Long> targetIds = new HashSet<Long>(ids);
    // For example, with ids 1 and 2 cached and {2, 3} requested, only id 3 is read.
    targetIds.removeAll(dataCache.keySet());
    if (targetIds.size() > 0) {
      for (VarColumn<?,?> baseColumn: columns) {
        VarColumn<R,T> column = (VarColumn<R,T>)baseColumn;
        // An id that a column returns nothing for gets no entry for that column, so its cell reads
        // as null.
        Map<Long, T> idToColumnData = column.loadValueMap(null, targetIds);
        for (Map.Entry<Long, T> entry: idToColumnData.entrySet()) {
          Long id = entry.getKey();
          Map<VarColumn<R,T>, T> columnToData = dataCache.get(id);
          if (columnToData == null) {
            columnToData = new HashMap<VarColumn<R,T>, T>();
            dataCache.put(id, columnToData);
          }
          columnToData.put(column, entry.getValue());
        }
      }
    }
    // Needs the session set; registration happens on the first load after a session change or a
    // column change.
    startListening();
    return dataCache;
  }

  public void preload(Set<Long> ids) {
    // Loads a batch of ids with one read per column, so later per-cell reads are served from the
    // cache.
    loadValues(ids);
  }
  
  @MethodAnnotation
  public void clearCache() {
    if (log.isTraceEnabled()) log.trace("clearCache");
    // This is also the IdEvent listener target; it drops the array cache and each column's own
    // cache.
    dataCacheRef = null;
    for (VarColumn<?,?> column: columns) {
      column.clearCache();
    }
  }

  @Override
  public Object clone() {
    // A serialization round trip gives a deep copy: session, cache and listening state are
    // transient and start empty, and readObject reattaches the copied columns.
    return ObjectSerializer.deserialize(ObjectSerializer.serialize(this));
  }

  /** for deserialization */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // ownerの復元。なおsessionは復元しない
    for (VarColumn<?,?> column: columns) {
      // owner is transient in VarColumn, so deserialized columns arrive without one and are
      // reattached here.
      if (column.owner == null) {
        if (log.isTraceEnabled()) log.trace("setting self to VarColumn " + column);
        column.owner = this;
        column.clearCache();
      }
    }
  }

  @Override
  public boolean isEmpty() {
    return columns.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    // Only iteration, size, get, add, set, remove by index and isEmpty are supported; this and the
    // remaining List operations throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public Object[] toArray() {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends VarColumn<?, ?>> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(int index, Collection<? extends VarColumn<?, ?>> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int indexOf(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int lastIndexOf(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ListIterator<VarColumn<?, ?>> listIterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ListIterator<VarColumn<?, ?>> listIterator(int index) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<VarColumn<?, ?>> subList(int fromIndex, int toIndex) {
    throw new UnsupportedOperationException();
  }
}
