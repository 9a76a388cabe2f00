/*
 * Abstract definition of one table column over records of type R, producing a value of type T for
 * each record id. A column is owned by one VarColArray, which supplies its Session; values are
 * fetched in batches by loadValueMap, which reads records by id from the store and calls
 * extractValue on each. The same loaded values back the null-first comparators used to sort ids,
 * while valueToString and toCellValue turn a value into display text or a cell object.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.SetUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * カスタマテーブルカラム定義
 *
 * <p>表の各列を定義します。
 * <ul>
 * <li> 当クラスはシリアライズされるので各フィールドはシリアライズ可能な型でなければならない</li>
 * <li> 当クラスを継承したクラスには、VarColumnInfoが必要
 * </ul>
 */
@Bean
public abstract class VarColumn<R extends Record,T> implements Serializable, Cloneable {

  private static final Logger log = LogFactory2.getLogger(VarColumn.class);
  private static final long serialVersionUID = 1L;
  
  /**
   * Set by VarColArray when the column is added or deserialized, and cleared on removal; it is
   * null right after deserialization until the array's readObject sets it.
   */
  protected transient VarColArray owner;
  
  public VarColumn() {}

  protected String title = "無題";
  protected int width = 80;
  
  @SuppressWarnings("unchecked")
  @Override
  public Object clone() {
    try {
      // This is a shallow copy; owner is cleared so the copy can be added to another array, whose
      // add asserts an unowned column.
      VarColumn<R,T> copy = (VarColumn<R,T>)super.clone();
      copy.owner = null;
      return copy;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }
  
  /** デフォルトで正方向の順序 */
  public boolean isReversed() { return false; }

  /** タイトル */
  public String getTitle() { return title; } 
  public void setTitle(String s) { this.title = s; }
  
  /** カラム名 */
  public String getName() { 
    // Reads the VarColumnInfo annotation of the runtime class; a subclass without it makes this
    // throw NullPointerException, and the same holds for getDescription.
    return getClass().getAnnotation(VarColumnInfo.class).name(); 
  }
  
  /** カラムの説明 */
  public String getDescription() { 
    return getClass().getAnnotation(VarColumnInfo.class).description(); 
  }
  
  /** カラムの幅 */
  public int getWidth() { return width; }
  public void setWidth(int value) { width = value; }

  /** カラム表示の揃え */
  public Alignment getAlignment() { return Alignment.LEFT; } 

  protected Session getSession() {
    if (log.isTraceEnabled() && owner.session == null) log.trace(owner + "");
    // Works only while the column belongs to an array whose session has been set.
    assert owner != null;
    assert owner.session != null;
    return owner.session;
  }

  /** 該当レコードクラスを取得 */
  protected abstract Class<R> getRecordClass();
  
  @SuppressWarnings("unchecked")
  protected Map<Long, T> loadValueMap(ProgressTracker progRoot, Set<Long> ids) {
    if (progRoot == null) progRoot = new ProgressTracker();    
    ProgressTracker progArray = progRoot.createChild(null, 2);
    
    Map<Long, T> map = new HashMap<Long, T>(ids.size());    
    RecordStore store = (RecordStore)getSession().getStore(getRecordClass());
    Record[] recs = store.getRecordsByIds(progArray.createChild(null, 1), ids);
    ProgressTracker progCounter = progArray.createChild(null, recs.length);
    // Ids without a stored record get no entry in the map, so callers see null for them.
    for (Record record : recs) {
      R rec = (R)record;
      progCounter.inc();
      map.put(rec.f_id, extractValue(rec));
    }
    progRoot.done();
    return map;
  }
  
  /** 値を文字列化する */
  protected String valueToString(T c) {
    if (c == null) return "";
    if (c instanceof String) return (String)c;
    return c.toString();
  }
  
  
  /** セルのオブジェクトに変換 */
  protected Object toCellValue(T c) {
    return c;
  }

  /**
   * Any column that relies on the default loadValueMap must override this; with assertions
   * disabled, it yields null for every record.
   */
  protected T extractValue(R record) { assert false; return null; }
  
  /** このカラムが参照するレコードタイプを取得 */
  protected abstract Set<Class<? extends Record>> getRecordTypes();
  
  /**
   * idの配列をこのカラムの値でソートする
   */
  public final void sortIds(ProgressTracker progRoot, Long[] ids) {
    if (log.isTraceEnabled()) log.trace("sortIdArray");
    if (progRoot == null) progRoot = new ProgressTracker();    
    ProgressTracker progArray = progRoot.createChild(null, 2);
    
    Comparator<Long> comparator = getComparator(progArray.createChild(null, 1), ids);
    if (log.isTraceEnabled()) log.trace("got comparator");
    // The same estimate as in VarColProvider: n·log2 n − (n − 1) comparisons, at least 1.
    int count = (int)Math.round(ids.length * Math.log((double)ids.length) / Math.log(2.0) 
        - (ids.length - 1));
    if (count <= 0) count = 1;
    if (log.isTraceEnabled()) log.trace("ids:" + ids.length + ", count:" + count);
    
    final ProgressTracker counter = progArray.createChild(null, count);
    
    Arrays.sort(ids, new Comparator<Long>() {

      @Override
      public int compare(Long a, Long b) {
        if (log.isTraceEnabled()) log.trace("compare " + a + ", " + b);
        counter.inc();
        return comparator.compare(a, b);
      }
    });
    if (log.isTraceEnabled()) log.trace("end of sort");
    progRoot.done();
    if (log.isTraceEnabled()) log.trace("done");
  }
  
  
  /**
   * Empty hook for columns that keep their own caches; VarColArray calls it when the column is
   * added or removed and when the array's cache is cleared.
   */
  protected void clearCache() {
    
  }
  
  /** 比較のためのComparatorを取得する */
  public final Comparator<Long> getComparator(ProgressTracker progRoot, final Long[] ids) {
    // Duplicate ids collapse in the set, so each record's value is loaded once.
    return buildComparator(progRoot, SetUtil.toSet(ids));
  }
  
  /** Comparatorを作成する */
  public Comparator<Long> buildComparator(final ProgressTracker progRoot, Set<Long> ids) {
    
    // 比較対象の値をあらかじめ読み込んでおく
    final Map<Long, T> valueMap = loadValueMap(progRoot, ids);
    
    // All values are read once beforehand, so each comparison is two map lookups; ids missing from
    // the map count as null and sort before any value.
    return new Comparator<Long>() {
      @Override
      public int compare(Long a, Long b) {
        T aValue = valueMap.get(a);
        T bValue = valueMap.get(b);
        
        // どちらもnullは0
        if (aValue == null && bValue == null) return 0;        
        // a=null, b=non-nullならaは小さい
        if (aValue == null) return -1;
        // a=non-null, b=nullならaは大きい
        if (bValue == null) return 1;
        // Non-null values must be mutually Comparable, otherwise this throws ClassCastException.
        return ((Comparable)aValue).compareTo(bValue);
      }
    };
  }
}
