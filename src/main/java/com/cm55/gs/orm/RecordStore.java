/*
 * Stores records of one mapped entity class on top of RecordTable, keeping a per-store cache from
 * record id to record object and posting events when records are inserted, updated, deleted,
 * unlocked or selected. Single-id lookups go through loadRecord and bulk lookups through
 * loadRecordMapByIds, and both fill the same cache; the many finder aliases at the end funnel into
 * these. The record state drives writes: newRecord hands out a NEWLY record with a session-issued
 * id, onUpdate inserts or writes it back depending on that state, and onDelete checks foreign
 * references before removing the row. When the locking flag is set, each insert, write-back and
 * delete is also reported to the session.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.EntityMapping.DbField;
import com.cm55.gs.orm.Record.RecordState;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.SoftCache;
import com.cm55.util.TextUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 指定レコードクラスでのレコード保存、及びレコードキャッシュを提供する。<br/>
 * ユーザは、通常、このクラスオブジェクトを保持する必要はなく、Session#getStore(Class recordClass)
 * メソッドから取得すれば十分である。<br/>
 * <p>
 * レコードキャッシュ<br/>
 * このクラスは指定レコードのキャッシュを行う。<br/>
 * レコードIDの指定によるレコードアクセスが高速化される。<br/>
 * キャッシュはソフトキャッシュである。<br/>
 * </p>
 * <p>
 * イベント発行<br/>
 * RecordStoreは、レコードの変更があった場合にイベントを発行する。
 * イベントは{@link com.cm55.gs.orm.RecordEvent}等を参照。
 * </p>
 * 
 * @param <T> レコードクラス
 */
public class RecordStore<T extends Record> extends RecordTable<T> {

  static final private Logger log = LogFactory2.getLogger(RecordStore.class);
  
  /** バッチあたりのレコード読み込み数 */
  public final static int READ_BATCH_SIZE = 300;
  
  private final static boolean DEBUG_ENABLED = false;

  /** ロック状態をセッションに通知するか */
  protected boolean locking = true;

  /** レコードキャッシュ */
  protected SoftCache<Long, T> cache = new SoftCache<>();

  /**
   * コンストラクタ。通常、ユーザが直接使用することはない。
   * @param session
   * @param mapping
   */
  public RecordStore(Session session, EntityMapping mapping) {
    super(session, mapping);
  }

  @Override
  public T newRecord() {    
    T  rec  = super.newRecord();
    // The NEWLY state makes onUpdate route this record to insertRecord, and caching it under its
    // session-issued id means findRecord returns this same unsaved instance.
    rec.setState(RecordState.NEWLY);
    rec.f_id = session.newRecordId(this);
    cacheRecord(rec);
    return rec;  
  }
  
  /**
   * 読み込まれたレコードから、レコードオブジェクトを提供する。<br/>
   * @param qr 上位クラスでのnext()呼出しによって有効なレコードが<br/>
   * 準備されているresultset。closeはしない。<br/>
   * @return 指定レコードに対応するレコードオブジェクト。
   */
  @Override
  public T readRecord(QueryResult qr) {
    T rec = super.readRecord(qr);
    // Rows read from the database become EXISTING, so a later onUpdate writes them back rather
    // than inserting them; the record is not cached here, callers such as loadRecord put it in the
    // cache.
    rec.setState(RecordState.EXISTING);
    return rec;
  }
  
  /**
   * 指定レコードの挿入を行う。レコードキャッシュも更新される。
   * 内部メソッドであり、通常はユーザは使用しない。RecordStore.onUpdateメソッドを参照。
   * @param sender イベント送出オブジェクト
   * @param rec レコード
   */
  protected void insertRecord(Object sender ,T rec) {        
    // Only a NEWLY record that already holds an id, as newRecord provides, may be inserted; after
    // the row is written it is cached, switched to EXISTING, reported to the session and announced
    // with an InsertEvent, in that order.
    assert rec.getState() == RecordState.NEWLY;
    assert rec.f_id!=null;
    super.insertRecord(sender, rec);
    cacheRecord(rec);
    rec.setState(RecordState.EXISTING);
    checkRecord(rec);
    fireInserted(sender, rec.f_id);
  }
  
  /**
   * ロックが有効な場合、挿入されたレコードをセッションに通知する。
   */
  protected void checkRecord(T rec) {
    // Called from insertRecord after the record is cached and marked EXISTING; with locking off
    // the session hears nothing.
    if (locking) {
      session.noteInserted(this, rec.f_id);
    }
  }
  
  void unsupportedOp(T rec) {
    throw new InternalError("NOT YET");
  }
  
 /**
  * 指定レコードの更新を行う。通常、ユーザは直接このメソッドをコールする必要はなく、onUpdate()メソッドを使用すればよい。<br/>
  * @param sender イベント送出オブジェクト
  * @param rec レコード
  * @return 更新件数
  */
  protected int deleteRecord(Object sender, T rec) {        
    // Writes an existing record back with updateRecord restricted to its own row through
    // "f_id=<id>", expecting exactly one affected row, then notifies the session through
    // unlockRecord and posts an UpdatedEvent; onUpdate calls it for EXISTING records.
    assert rec.getState() == RecordState.EXISTING;
    assert rec.f_id!=null;
    int n = super.updateRecord(sender, rec, "f_id="+rec.f_id, null);
    assert n == 1;
    unlockRecord(rec);
    fireUpdated(sender, rec.f_id);
    return n;
  }
  
  protected void unlockRecord(T rec) {
    // The session is told about the write only when locking is on; otherwise the call does
    // nothing.
    if (locking) {
      session.noteUpdated(this, rec.f_id);
    }
  }
  
  /**
   * 与えられたレコードの変更を行う。
   * @param sender 送出オブジェクト
   * @param rec レコード
   */
  public void onUpdate(Object sender, T rec) {
    // NEWLY records are inserted and EXISTING ones written back; a DELETED record reaches the
    // default branch, which fails only when assertions are enabled and otherwise does nothing.
    switch(rec.getState()) {
      case NEWLY:
        insertRecord(sender, rec);
        break;
      case EXISTING:
        deleteRecord(sender, rec);
        break;
      default:
        assert false;
    }    
  }  
  
  /**
   * 指定レコードの削除を行う。<br/>
   * 関連する各種イベントが送出される。キャッシュについては、削除後のレコードについて無効化が行われるから、
   * レコードへの参照が再度生成する事がないように注意しなければならない。
   * @return 削除件数
   */
  protected int onDelete(Object sender, T rec) {        
    // The record must not already be DELETED and must carry an id.
    assert rec.getState() != RecordState.DELETED;
    assert rec.f_id != null;    
      
    // 他のオブジェクトからこのレコードへの参照が有効でないか検査する。
    // 参照があれば、ForeignKeyExceptionをスローする。
    if (isReferenced(rec.f_id)) {
      System.err.println("delete " + rec.getClass() + "," + rec.f_id);
      Set<EntityMapping> referers = findReferers(rec.f_id);
      StringBuilder buf = new StringBuilder();
      for (EntityMapping referer: referers) {
        buf.append(referer.getTableName() + " ");
      }
      System.err.println("referers ... " + buf.toString());
      throw new ForeignKeyException(session.getDatabase(), session, null);
    }
    
    // Exactly one row is expected for the id; the delete runs before the cache and state change,
    // so if the statement throws, the record stays cached and keeps its old state.
    int n = session.executeUpdate(
      "delete from " + getTableName() + " where f_id=" + rec.f_id
    );    
    assert n == 1;

    // レコードキャッシュの無効化
    evictRecord(rec);  
    // With the cache entry evicted above, a later findRecord for this id queries the database,
    // finds no row and caches null; the state becomes DELETED before listeners hear of the
    // deletion.
    rec.setState(RecordState.DELETED);
    
    // イベント送出
    fireDeleted(sender, rec.f_id);
    // The session notification comes after the DeletedEvent and only when locking is on.
    unregisterRecord(rec);
    return n;
  }
  
  /**
   * Answers with a single query: one correlated count subquery per column of a referring mapping
   * whose field depends on this entity class, joined with or. For example, referring columns
   * f_owner in table A and f_item in table B with id 7 give "... where TBL.f_id=7 and ((select
   * count(*) from A where f_owner=TBL.f_id)>0 or (select count(*) from B where
   * f_item=TBL.f_id)>0)".
   */
  protected boolean isReferenced(Long id) {
    StringBuilder buf = new StringBuilder();
    int count = 0;
    for (EntityMapping referer: mapping.referredFrom) {
      for (DbField dbField: referer.fields) {
        if (dbField.getDependsOn() != mapping.getEntityClass()) continue;
        if (count != 0) buf.append(" or ");
        buf.append("(select count(*) from ").append(referer.getTableName()).append(" where ").append(dbField.getColumnName()).append("=TBL.f_id)>0");
        count++;
      }
    }
    // With no referring column there is nothing to check and the or-clause would be empty, so
    // false is returned without touching the database.
    if (count == 0) return false;
    
    // 自身のレコードから、他のレコードからの参照を検索する。    
    String sql = "select count(*) from " + mapping.getTableName()+" TBL" + " where TBL.f_id="+id + " and (" + buf +")";
      
    return session.queryCount(sql) > 0;
  }
  
  /**
   * 指定したレコードを参照しているレコードの数を数える。
   * @param id レコードID
   * @return 指定したレコードを参照しているレコード
   */
  public Map<EntityMapping, Integer> countReferers(Long id) {
    // Runs one count query per referring column and keeps only nonzero counts; since the map is
    // keyed by mapping, a mapping with several referring columns keeps the count of the last
    // column found nonzero. An unreferenced id yields an empty map.
    Map<EntityMapping, Integer> result = new HashMap<>();
    for (EntityMapping referer: mapping.referredFrom) {
      for (DbField dbField: referer.fields) {        
        if (dbField.getDependsOn() != mapping.getEntityClass()) continue;
        int count = session.queryCount(
          "select count(*) from " + referer.getTableName() + " where " + dbField.getColumnName() + "=" + id
        );
        if (count > 0) result.put(referer, count);
      }
    }
    return result;
  }
  
  /**
   * 指定したレコードを参照しているレコードの種類を洗い出す。
   * @param id レコードID
   * @return 指定レコードを参照しているレコードの種類のリスト
   */
  private Set<EntityMapping> findReferers(Long id) {
    // このレコードを参照する全てのエンティティについて
    Set<EntityMapping> set = new HashSet<>();
    // Collects the mappings that really hold a reference to the id, one count query per referring
    // column; the inner loop stops at the first column with a hit, so a mapping already known to
    // refer is queried no further.
    for (EntityMapping referer: mapping.referredFrom) {
      // 既に処理済みであれば処理しない。一つのEntityに複数のfieldが該当しうるからだ。
      if (set.contains(referer)) continue;
      for (DbField dbField: referer.fields) {
        // 依存方向の異なるfieldは無視する
        if (dbField.getDependsOn() != mapping.getEntityClass()) {
          continue;
        }
        // レコードストアを取得する。
        RecordStore rs = (RecordStore) session.getStore(referer.getEntityClass());
        // 実際に参照をしているレコードが存在するか
        int count = session.queryCount(
          "select count(f_id) from " + referer.getTableName() + " where " + dbField.getColumnName() + "=" + id
        );
        if (count > 0) {
          set.add(referer);
          break;
        }
      }
    }
    return set;
  }
 
  /**
   * 参照されていないレコードを全て削除する
   */
  public void deleteUnreferenced() {
    // Unreferenced ids are gathered before the transaction opens, then each is removed with a
    // plain delete statement; unlike onDelete, this path neither evicts cache entries nor changes
    // record states nor posts events or session notifications.
    Set<Long> unreferenced = findUnreferencedIds();
  
    Transaction savept = session.beginTransaction();
    try {
      for (Long id: unreferenced) {
        session.executeUpdate(
          "delete from " + mapping.getTableName() + " where f_id=" + id
        );
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * Computes all ids of this table minus every value found in any referring column; for ids
   * {1,2,3} and referring values {2,5} the result is {1,3}, and a value with no matching id, such
   * as 5, has no effect.
   */
  public Set<Long> findUnreferencedIds() {
    // 全リストを取得する
    Set<Long> allIds = session.queryIds("select f_id from "+this.getTableName());
    Set<Long> referencedIds = new HashSet<>();
    // このレコードを参照する全てのエンティティについて
    for (EntityMapping referer: mapping.referredFrom) {
      for (DbField dbField: referer.fields) {
        // 依存方向の異なるfieldは無視する
        if (dbField.getDependsOn() != mapping.getEntityClass()) {
          continue;
        }
        session.getStore(referer.getEntityClass());
          
        Set<Long> referenced = session.queryIds(
          "select "+dbField.columnName+" from "+referer.getTableName()
        );
        
        referencedIds.addAll(referenced);
      }
    }

    // 参照されていないidのList。
    allIds.removeAll(referencedIds);
    // The set returned by queryIds is narrowed in place and returned as the result.
    return allIds;
  }
  
  /**
   * 指定レコードを一括して削除する。
   * 実際には該当レコードを全て取得するので処理コストは大きい。
   * @throws ForeignKeyException
   * @param sender
   * @param where
   * @param params
   */
  @Override
  public int deleteWhereWithParams(Object sender, String where, Object... params) {
    // Every matching record is loaded and passed to onDelete one by one, so each deletion gets its
    // reference check, cache eviction and events; no transaction is opened here, so a
    // ForeignKeyException on one record leaves earlier ones already deleted. The return value is
    // the number of records matched.
    Record[] recs = getRecordsWithParams(null, where, params);
    for (T rec: (T[])recs) onDelete(sender, rec);
    return recs.length;
  }
  
  /**
   * ロックが有効な場合、削除されたレコードをセッションに通知する。
   * 通常は、ユーザが直接コールする必要はない。
   * @param rec
   */
  protected void unregisterRecord(T rec) {
    // This is the last step of onDelete, and it is skipped entirely when locking is off.
    if (locking) session.noteDeleted(this, rec.f_id);
  }
  
  /**
   * Returns the current holder of the lock if the session reports one for this id; otherwise it
   * issues an update that sets f_id to itself, changing no data but touching the row, posts an
   * UnlockedEvent and returns null. If that statement raises LockException, a new plain Object is
   * returned, so the caller gets a non-null result in that case too.
   */
  Object readRecord(Object sender, T rec) {
    assert rec.getState() != RecordState.DELETED;
    assert rec.f_id!=null;
    Object locker = getSession().getRecordLocker(rec.f_id);
    if (locker != null) {
      return locker;
    }
    
    try {
      session.executeUpdate(
        "update " + getTableName() + " set f_id=f_id where f_id=" + rec.f_id
      );  
      
      fireUnlocked(sender, rec.f_id);
      return null;
    } catch (LockException ex) {
      System.err.println("??? session locked, but record not locked");
      return new Object();
    }    
  }

  @Override
  public T[] getAllRecords(ProgressTracker progRoot) {
    // The base-class result is sorted in place by ascending id, so ids 9, 2, 5 come back as 2, 5,
    // 9.
    T[] recs = super.getAllRecords(progRoot);
    Arrays.sort(recs, new Comparator<T>() {
      public int compare(T o1, T o2) {
        if(o1.f_id < o2.f_id) return -1;
        if(o1.f_id > o2.f_id) return 1;
        return 0;
      }
    });
    return recs;
  }
  
  /**
   * 指定したIDリストに対し、レコードMapを取得する。
   * @param idSet
   * @return
   */
  public Map<Long, T> getRecordMap(Collection<Long> idSet) {
    return getRecordMapFromArray(idSet.toArray(new Long[0]));  
  }

  public Map<Long, T> getRecordMapFromArray(Long[] ids) {
    // Records come from getRecordsById, which serves cached ones first and reads the rest in
    // batches.
    Map<Long, T> result = new HashMap(ids.length);
    for (Record rec: getRecordsById(null, ids)) {
      result.put(rec.f_id, (T)rec);
    }
    return result;
  }
  
  /**
   * 指定した条件に合致するレコードを取得する。
   * 例えば、
   * <pre>
   *   Record[] recs =  rtype.getRecords(null, "f_name=? and f_age=?", new Object[]{"name",34});
   * </pre>
   * のように使用する。
   * @param progRoot 進捗状況オブジェクト
   * @param where ローカルなwhere句文字列
   * @param params ローカルなwhere句文字列のパラメータ
   * @return EntityClassがこのRecordMapperに対応するレコード配列
   */
  @Override
  public T[] getRecordsWithParams(ProgressTracker progRoot, String where, Object... params) {    
    // A throwaway tracker lets the rest of the method report progress unconditionally; the same
    // pattern recurs in the other tracker-taking methods.
    if (progRoot == null) progRoot = new ProgressTracker();
    
    if (log.isTraceEnabled()) log.trace("getRecords [" + where + "] params:" + params);
    
    where = TextUtil.nullIfBlank(where);
    // Ids come from one query and records from the cache or batch reads; the array follows the
    // HashMap's value order, so the order is unspecified.
    Map<Long, T> map = queryRecordMap(progRoot, where, params);
    Record[] result = map.values().toArray((Record[])newArray(map.size()));
    progRoot.done();
    return (T[])result;
  }
      
  /**
   * 指定したレコードIDからレコードを取得する。
   * キャッシュに存在する場合はキャッシュから取得する。存在しない場合、nullを返却する。
   */
  public T findRecord(Long id) {
    // A null id yields null without touching the cache or the database; otherwise loadRecord
    // answers, which gives null for an id with no row.
    if (id == null) return null;
    T rec = loadRecord(id);
    if (rec == null) return null;
    return rec;
  }

  /**
   * 指定したレコードをキャッシュに保持しながら取得する。
   * idがnullの場合はnewRecordする。
   * @param id
   * @return
   */
  public T getOrCreate(Long id) {
    // A null id creates, caches and returns a new NEWLY record; a non-null id is only looked up,
    // so an unknown id gives null rather than a new record.
    if (id == null) return newRecord();
    return findRecord(id);
  }

  /**
   * 指定したクエリに合致するIDを列挙し、その順序を保持して返す。
   */
  @SuppressWarnings("unchecked")
  public Long[] queryIdArray(String where, Object[] params) {
    // クエリ文字列を組み立てる
    String sql = "select f_id from " + getTableName();
    // Unlike queryIdSet, the ids are kept in a list, so the array preserves the row order of the
    // query, including any ordering written into where, and also any duplicates.
    if (where != null) sql = sql + " where " + where;
    // クエリを実行する
    QueryResult qr = session.queryWithParams(sql, params);
        
    ArrayList<Long> set = new ArrayList<>();
    try {
      for (; qr.next();) set.add(new Long(qr.getLong(0)));
    } finally {
      qr.close();
    }
    return set.toArray(new Long[0]);
  }
  
  public Long[] findIdArray(String where) {
    return queryIdArray(where, null);
  }
  
  /**
   * 指定したクエリに合致するIDを列挙する。
   * 例えば、
   * set = store.queryIdSet(null, "f_name like ?", new Object[]{"John"});
   * のように使用する。
   */
  public Set<Long> queryIdSet(ProgressTracker progRoot, String where, Object[] params) {
    if (progRoot == null) progRoot = new ProgressTracker();
  
    // クエリ文字列を組み立てる
    String sql = "select f_id from " + getTableName();
    if (where != null) sql = sql + " where " + where;
    // クエリを実行する
    QueryResult qr = session.queryWithParams(sql, params);
    
    // 結果を構築する
    HashSet<Long> set = new HashSet<>();
    try {
      // Each row reports activity to the tracker; the set drops duplicates and does not keep row
      // order.
      while(qr.next()) {
        progRoot.reportActivity();
        set.add(new Long(qr.getLong(0)));
      }
    } finally {
      qr.close();
    }
    progRoot.done();
    return set;
  }
  
  public Set<Long> findIdSetCriteria(Session.WhereClause where) {
    return findIdSet(where.getContent());
  }
  
  public Set<Long> findIdSet(String where) {
    return queryIdSet(null, where, null);
  }
  
  public Set<Long> listAllIds() {
    return queryIdSet(null, null, null);
  }
  
  @SuppressWarnings("unused")
  private void touchRecord(Session conn, Long id) throws SQLException {
    if (id==null) throw new InternalError();
    conn.executeUpdate(
      "update "+getTableName()+" set f_id=f_id where f_id="+id
    );
  }
  
  @SuppressWarnings("unchecked")
  public T[] getRecordsById(ProgressTracker progRoot, Long[] ids) {
    // The ids are copied into an ArrayList so that getRecordsByIds takes its List branch and the
    // result follows the array order.
    return (T[])getRecordsByIds(progRoot, new ArrayList(Arrays.asList(ids)));  
  }
  
  /**
   * クエリ結果から、レコードを生成する。
   * クエリ文字列だけで構成する。where句だけならば"where"は省略できない。
   */
  public T[] queryRecords(ProgressTracker progRoot, String sql) {
    return queryRecordsWithParams(progRoot, sql, null);
  }
  
  public T[] queryRecordsWithParams(ProgressTracker progRoot, String sql , Object... params) {
    // The result column of the SQL is read as Long values, which are then resolved to records
    // through the cache-first loader, so the query must select ids of this table.
    return getRecordsByIds(progRoot,getSession().queryColumn(Long.class, sql, params));
  }
  
  /**
   * 指定したキーに合致するレコードをすべて取得する。<br/>
   * レコード取得は、{@link com.cm55.gs.orm.RecordStore#READ_BATCH_SIZE}単位のバッチで
   * 処理される。対応するレコードがキャッシュに存在する場合は、キャッシュから取得される。<br/>
   * 
   * 指定したIDが存在しない場合は無視される。
   * 
   * @param col 対応するIDリスト。Listの場合は順序も保持される。
   * @return 対応するレコードの配列
   */
  public T[] getRecordsByIds(ProgressTracker progRoot, Collection<Long> col) {
    
    if (progRoot == null) progRoot = new ProgressTracker();

    if (log.isTraceEnabled()) log.trace("getRecordById " + col.size() + "," + System.currentTimeMillis());
    Map<Long, T> map = loadRecordMapByIds(progRoot, col);
    if (log.isTraceEnabled()) log.trace("getCachedRecords " + System.currentTimeMillis());
    
    // Listが指定されている場合は、それにそってソートする
    if (col instanceof List) {
      // For a List the result has one slot per list element in list order, so duplicates repeat
      // and an id with no row leaves a null slot; ids [4, 9, 4] with no row 9 give [r4, null, r4].
      Record[] result = (Record[])newArray(col.size());
      int index = 0;
      for (Long id: col) {
        result[index++] = map.get(id);
      }
      progRoot.done();
      return (T[])result;
    }
    
    progRoot.done();
    // For other collections the array holds only the records found, in the unspecified order of
    // the map.
    return (T[])map.values().toArray((Record[])newArray(map.size()));
  }
  
  /**
   * 全レコードからMap形式でレコードを取得する。
   * @return
   */
  public Map<Long, T> getAllRecordMap() {
    // getAllRecords sorts by id, but the HashMap built from it does not keep that order.
    Record[] recs = getAllRecords((ProgressTracker) null);
    Map<Long, T> result = new HashMap(recs.length);
    for (Record rec: recs) {
      result.put(rec.f_id, (T)rec);
    }
    return result;
  }

  /**
   * 指定したID集合のレコードからMapを作成する。
   * @param col
   * @return
   */
  public Map<Long, T> getRecordMapByIds(Collection<Long> col) {
    Record[] recs = getRecordsByIds(null, col);
    Map<Long, T> map = new HashMap(recs.length);
    for (Record rec: recs) map.put(rec.f_id, (T)rec);
    return map;
  }
  
  /**
   * このストアに対するRecordCacheを取得する。
   * @return
   */
  @Override
  public RecordCache<T> getRecordInfo() {
    // A new StoreRecordSource wrapping this store is created on every call.
    return new StoreRecordSource<>(this);
  }
  
  public Set<Long> listAllIdSet() {
    return findIdSetFiltered(null);
  }
  
  public Set<Long> findIdSetFiltered(String where) {
    return findIdSetQuery(where, null);
  }
  
  /**
   * Runs the same query as queryIdSet without progress reporting; the column value is cast
   * directly to Long, so the driver must return the id as a Long.
   */
  public Set<Long> findIdSetQuery(String where, Object[] args) {
    String str = "select f_id from " + getTableName();
    if (where != null) str += " where " + where;
    QueryResult qc = session.queryWithParams(str, args);
    Set<Long> ids = new HashSet<>();
    try {
      while(qc.next()) {
        Long id = (Long)qc.getObject(0);
        ids.add(id);
      }
      return ids;
    } finally {
      qc.close();
    }
  }
  
  /**
   * onDelete relies on this removal so that a later lookup of the id goes to the database.
   */
  protected void evictRecord(T rec) {
    cache.remove(rec.f_id);
  }
  
  /**
   * 指定したレコードをキャッシュに登録する。
   * fireInstertedは行われない。
   * @param rec
   */
  public T cacheRecord(T rec) {
    // If the id is already in the cache, the cached value wins and is returned while the argument
    // is not stored, so callers should continue with the returned object to keep one instance per
    // id.
    Long id = rec.getRecordId();
    // 既にcacheRecordされていた場合
    if (cache.containsKey(id)) {
      return cache.get(id);
    }

    cache.put(id, rec);
    return rec;
  }
  
  /**
   * レコードIDを指定してレコードを取得する。
   * キャッシュが利用される。
   */
  @SuppressWarnings("unchecked")
  private T loadRecord(Long id) {    

    if (log.isTraceEnabled()) log.trace("getCached of " + getTableName() + ", f_id=" + id);
    //記録レコードが存在するか
    if (cache.containsKey(id)) {
      // Membership is tested rather than the value because a missing row is cached as null; such
      // an id is answered with null without another query.
      return cache.get(id);
    }

    // On a cache miss a single select by id runs, and readRecord marks the row EXISTING.
    QueryResult qr = session.query("select * from " + getTableName() + " where f_id=" + id);
    T result;
    try {
      if (qr.next()) result = readRecord(qr);
      else result = null;
    } finally {
      qr.close();
    }

    // キャッシュに登録。 存在しない場合はnullのままcacheに登録する。
    cache.put(id, result);
    return result;
  }

  /**
   * Also true for ids remembered as having no row.
   */
  public boolean isCached(Long id) {
    return cache.containsKey(id);
  }
  
  /**
   * whereを指定してレコードを取得する。
   * nullレコードは取得しない。
   */
  private Map<Long, T> queryRecordMap(ProgressTracker progRoot, String where, Object []params) {
    if (progRoot == null) progRoot = new ProgressTracker();
    try {
      // The child tracker has two units, one for the id query and one for loading records; ids
      // with no row simply do not appear in the map.
      ProgressTracker progArray = progRoot.createChild(null,2);
      Set<Long> ids = queryIdSet(progArray.createChild(null,1), where, params);
      return loadRecordMapByIds(progArray.createChild(null,1), ids);
    } finally {
      progRoot.done();
    }
  }


  /**
   * 指定したレコードIDのセットに対し、
   * それに対応するレコードマップを取得する。
   * キャッシュが優先される。
   * 指定したIDが存在しない場合は無視される。
   * @param ids
   * @return
   */
  private Map<Long, T> loadRecordMapByIds(ProgressTracker progRoot, Collection<Long> ids) {    
    if (progRoot == null) progRoot = new ProgressTracker();
  
    // One counter unit per requested id; ids found in the cache or read from the database
    // increment it, so ids with no row leave it short.
    ProgressTracker recCounter = progRoot.createChild(null, ids.size());
    
    if (log.isTraceEnabled()) log.trace("getCachedRecords of " + getTableName() + " count:" + ids.size());
    
    // 結果のレコードマップ
    Map<Long, T> resultMap = new HashMap<>();
    // キャッシュに存在しないレコードIdリスト
    Set<Long> restIds = new HashSet<>();
    
    // 指定したレコードIdのうちキャッシュ済みのものをマップに追加する。
    for (Long id: ids) {
      // A null from cache.get sends the id to the database, which covers both uncached ids and ids
      // cached as null by loadRecord, so these are queried again.
      T rec = cache.get(id);
      if (rec != null) {
        recCounter.inc();
        resultMap.put(id, rec);        
      } else {
        restIds.add(id);
      }
    }
    
    // キャッシュ未登録の分について、キャッシュ登録してからマップに追加する。
    if (restIds.size() > 0) {
      Long[] idArray = restIds.toArray(new Long[0]);
      // Uncached ids are read in slices of at most READ_BATCH_SIZE; 650 ids give three queries for
      // 300, 300 and 50 ids.
      for (int index = 0; index < idArray.length;) {

        int readSize = Math.min(READ_BATCH_SIZE, idArray.length-index);
        Long[] subArray = new Long[readSize];
        System.arraycopy(idArray, index, subArray, 0, readSize);
        if (log.isTraceEnabled()) log.trace("subArray size " + subArray.length);
        
        // The whole slice array is passed as one parameter for the in-list.
        QueryResult qr = session.queryWithParams("select * from " + getTableName()+" where f_id in ([)", new Object[]{subArray});
        try {
          for (; qr.next();) {
            recCounter.inc();
            T rec = readRecord(qr);
            // Each fetched row is cached, replacing any null entry, and added to the result; ids
            // with no row are neither added nor cached by this path.
            cache.put(rec.f_id, rec);
            resultMap.put(rec.f_id, rec);
          }
        } finally {
          qr.close();
        }
        
        // indexをすすめる
        index += readSize;
      }
    }
    
    progRoot.done();
    return resultMap;
  }

  /**
   * 現在のオブジェクトキャッシュの内容を返す
   */
  protected Collection<T> cachedRecords() {
    return cache.values();
  }

  //////////////////////////////////////////////////////////
  // イベント通知
  //////////////////////////////////////////////////////////

  /**
   * InsertedEvent通知。<br/>
   * from {@link com.cm55.gs.orm.RecordStore#insertRecord(Object, Record)}
   */
  protected void fireInserted(Object sender, Long id) {
    // A single id is wrapped in a one-element set so listeners always receive a set of ids,
    // whichever path fired them; the updated, deleted and unlocked variants below do the same.
    Set<Long> set = new HashSet<>();
    set.add(id);
    fireInsertedEvent(sender, set);
  }
  
  /**
   * 複数レコードについてのInsertedEvent通知。
   */
  protected void fireInsertedEvent(Object sender, Set<Long> ids) {
    if (log.isTraceEnabled()) log.trace("sendInsertedEvent " + ids.size() + " records");
    post(new InsertEvent(sender, this, ids));
  }
  
  /**
   * UpdatedEvent通知
   * from {@link com.cm55.gs.orm.RecordStore#deleteRecord(Object, Record)}
   */
  protected void fireUpdated(Object sender, Long id) {
    Set<Long> set = new HashSet<>();
    set.add(id);
    fireUpdatedEvent(sender, set);
  }
  
  /**
   * 複数レコードについてのUpdatedEvent通知
   */
  protected void fireUpdatedEvent(Object sender, Set<Long> ids) {
    post(new UpdatedEvent(sender, this, ids));
  }
  
  protected void fireDeleted(Object sender, Long id) {
    Set<Long> set = new HashSet<>();
    set.add(id);
    fireDeletedEvent(sender, set);
  }
  
  protected void fireDeletedEvent(Object sender, Set<Long> ids) {
    post(new DeletedEvent(sender, this, ids));
  }
  
  protected void fireUnlocked(Object sender, Long id) {
    Set<Long> set = new HashSet<>();
    set.add(id);
    fireUnlockedEvent(sender, set);
  }
  
  protected void fireUnlockedEvent(Object sender, Set<Long> ids) {
    post(new UnlockedEvent(sender, this, ids));
  }

  //////////////////////////////////////////////////////////
  // 参照置換
  //////////////////////////////////////////////////////////
  
  /**
   * 他モジュールから参照されたフィールドを置換する。
   * @param referencedId 被参照フィールドを含む被参照レコードのID
   * @param replacingId 置き換えるレコードのID
   */
  public void replaceReferences(ProgressTracker progRoot, Long referencedId, Long replacingId) {    
    if (progRoot == null) progRoot = new ProgressTracker();
    
    // トランザクションの開始
    Transaction savept = session.beginTransaction();
    // All rewrites run inside one session transaction, committed only after the last referring
    // mapping has been processed.
    try {
      // mapping.referredFromのすべて(一連の外部キー)について
      if (log.isTraceEnabled()) log.trace("replaceReferers from " + referencedId + " to " + replacingId);
      // One tracker unit per referring mapping, counted even for mappings skipped below.
      ProgressTracker mappingCounter = progRoot.createChild(null, mapping.referredFrom.size());
      for (EntityMapping aForeign: mapping.referredFrom) {
        mappingCounter.inc();
        if (log.isTraceEnabled()) log.trace("target mapping " + aForeign);
        
        // 置換する必要のあるフィールド名を収集する。
        ArrayList<String> fieldNames = new ArrayList<>();
        for (DbField fldDef: aForeign.fields) {
          // Only columns whose field depends on this entity class are rewritten.
          if (fldDef.dependsOn != mapping.entityClass) continue;
          fieldNames.add(fldDef.columnName);
        }
        
        if (fieldNames.size() == 0) continue;
        if (log.isTraceEnabled()) for (String fieldName: fieldNames) log.trace("target field " + fieldName);
        
        // 対象となるレコードストアを取得
        RecordStore store = (RecordStore) session.getStore(aForeign.entityClass);

        // 対象となるレコードを取得する。
        StringBuilder builder = null;
        // The where clause joins the columns with or, so columns f_a and f_b with referencedId 7
        // give "f_a=7 or f_b=7" and a record matching on either column is selected.
        for (String fieldName: fieldNames) {
          if (builder == null) builder = new StringBuilder();
          else builder.append(" or ");
          builder.append(fieldName + "=" + referencedId);
        }
        Set<Long> ids = store.queryIdSet(null, builder.toString(), null);
        if (log.isTraceEnabled()) log.trace("replacing record count" + ids.size());
        
        // 対象となるレコードを一つずつ置き換える。
        for (Long id: ids) {
          // Each selected record is loaded through the target store, and only those of its columns
          // still equal to referencedId are set to replacingId, so a record referring through f_a
          // only keeps its f_b value before rec.update(null) writes it.
          Record rec = store.findRecord(id);
          for (String fieldName: fieldNames) {
            Long value = (Long)rec.getObject(fieldName);          
            if (!referencedId.equals(value)) continue;            
            if (log.isTraceEnabled()) log.trace("replacing field " + fieldName + " from " + value +" to "+replacingId);
            rec.setObject(fieldName, replacingId);
          }
          rec.update(null);
        }
      }
      // コミットする。
      savept.commit();
      progRoot.done();
    } finally {
      savept.rollback();
    }
  }

  //////////////////////////////////////////////////////////
  // 選択イベント通知
  //////////////////////////////////////////////////////////
  
  protected RecordSelectionEvent<T> lastEvent;
  
  public void fireChanged(Object sender, Long id) {
    T rec = findRecord(id);
    // An id with no record posts nothing.
    if (rec == null) return;
    fireChangedRecord(sender, rec);
  }
  
  public void fireChangedRecord(Object sender, T rec) {
    // Each selection event is also kept as lastEvent, so getLastEvent returns the most recent one
    // from either fireChangedRecord or fireChangedSet.
    post(lastEvent = new RecordSelectionEvent(sender, this, rec.f_id));
  }
  
  /**
   * セレクションとして送信する。
   */
  public void fireChangedSet(Object sender, Set<Long> idSet) {
    // The whole id set is sent as one selection event.
    post(lastEvent = new RecordSelectionEvent(sender, this, idSet));
  }
  
  public RecordSelectionEvent<T> getLastEvent() {
    return lastEvent;
  }
  
  /**
   * テーブルレベルのイベント送出
   */
  public void fireRecordEvent(T rec) {
    // The event is built from the record alone, without a sender or this store.
    post(new RecordEvent(rec));
  }
  

  //////////////////////////////////////////////////////////
  // 呼び出し側で使われている別名
  //////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public <R> R findById(Long id) { return (R) findRecord(id); }
  /**
   * These aliases share the caching of findRecord, including null for unknown ids.
   */
  public T getById(Long id) { return findRecord(id); }
  public T get(Long id) { return findRecord(id); }
  public T getRecord(Long id) { return findRecord(id); }

  /** where句に該当するレコード */
  public T[] select(ProgressTracker progRoot, String where, Object... params) { return getRecordsWithParams(progRoot, where, params); }
  /**
   * The where-based aliases return records in the unspecified order of getRecordsWithParams.
   */
  public T[] find(ProgressTracker progRoot, String where, Object... params) { return getRecordsWithParams(progRoot, where, params); }
  public T[] findWhere(ProgressTracker progRoot, String where, Object... params) { return getRecordsWithParams(progRoot, where, params); }
  public T[] selectWhere(ProgressTracker progRoot, String where, Object... params) { return getRecordsWithParams(progRoot, where, params); }
  public T findOne(String where, Object... params) { return getSingleRecord(where, params); }
  public T[] findAll(ProgressTracker progRoot) { return getAllRecords(progRoot); }

  /** IDを返すSQLによるレコード */
  public T[] findBySql(ProgressTracker progRoot, String sql, Object... params) { return queryRecordsWithParams(progRoot, sql, params); }
  /**
   * These aliases take SQL whose result column holds ids, not a where clause.
   */
  public T[] query(ProgressTracker progRoot, String sql, Object... params) { return queryRecordsWithParams(progRoot, sql, params); }

  /** IDの並びのレコード */
  public T[] findByIds(ProgressTracker progRoot, Collection<Long> ids) { return getRecordsByIds(progRoot, ids); }
  /**
   * Array-based aliases keep the array order and leave null where an id has no row.
   */
  public T[] getByIds(ProgressTracker progRoot, Long[] ids) { return getRecordsById(progRoot, ids); }
  public T[] selectByIds(ProgressTracker progRoot, Long[] ids) { return getRecordsById(progRoot, ids); }
  public T[] findRecords(ProgressTracker progRoot, Long[] ids) { return getRecordsById(progRoot, ids); }

  public Set<Long> getAllIds() { return listAllIds(); }
  /**
   * Creates a NEWLY, cached record with a fresh session id, as newRecord does.
   */
  public T createNew() { return newRecord(); }
  /**
   * The record read here is marked EXISTING but is not cached.
   */
  public T fromResult(QueryResult qr) { return readRecord(qr); }

  /** レコードが選択されたことを通知する */
  public void notifySelection(Object sender, T rec) { fireChangedRecord(sender, rec); }
  /**
   * Each selection alias posts a RecordSelectionEvent and updates lastEvent.
   */
  public void notifySelected(Object sender, T rec) { fireChangedRecord(sender, rec); }
  public void fireSelection(Object sender, T rec) { fireChangedRecord(sender, rec); }
  public void fireSelected(Object sender, T rec) { fireChangedRecord(sender, rec); }
  public void showInfo(Object sender, T rec) { fireChangedRecord(sender, rec); }
  public void setCurrent(Object sender, T rec) { fireChangedRecord(sender, rec); }
  /** IDのレコードが選択されたことを通知する */
  public void load(Object sender, Long id) { fireChanged(sender, id); }
  /** レコードを送り手のために確保し、選択されたことを通知する */
  public void lock(Object sender, T rec) { rec.tryLock(sender); fireChangedRecord(sender, rec); }

  /**
   * The all-record aliases return records sorted by ascending id.
   */
  public T[] selectAll(ProgressTracker progRoot) { return getAllRecords(progRoot); }
  public T[] select(ProgressTracker progRoot) { return getAllRecords(progRoot); }
  public T[] queryArray(ProgressTracker progRoot, String sql, Object... params) { return queryRecordsWithParams(progRoot, sql, params); }
  public void replaceReferers(ProgressTracker progRoot, Long referencedId, Long replacingId) { replaceReferences(progRoot, referencedId, replacingId); }

  /** イベントの受け手を登録する */
  public void subscribe(Class eventType, Object target, String method) { addChildListener(eventType, target, method); }
}
