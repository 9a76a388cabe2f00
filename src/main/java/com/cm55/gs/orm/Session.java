/*
 * Declares the operations of one database session: queries and updates, record and store lookup,
 * savepoints, record locking and ID issue. The abstract methods carry the behavior. Most default
 * methods are aliases that forward unchanged to one of them, so an implementation supplies only
 * the core set. The bean queries differ, since they require the implementing object to be a
 * DbConnection.
 */
package com.cm55.gs.orm;

import com.cm55.util.ProgressTracker;

import java.util.List;
import java.util.Set;

/**
 * データベースセッション。1つのJDBC接続とそのトランザクションを表す。
 * 使用後は必ず{@link #close()}する。
 */
public interface Session extends Transaction {

  Database getDatabase();

  /**
   * The return type is Database2, which Database implements.
   */
  Database2 getLockManager();

  void close();

  void commit();

  void rollback();

  /**
   * The returned rows stay open until closed or read past their last row, as QueryResult
   * describes.
   */
  ResultSetRows executeQuery(String sql, Object... params);

  int executeUpdate(String sql, Object... params);

  <T> T[] queryArray(Class<T> clazz, String sql, Object... params);

  <T> Set<T> querySet(String sql, Object... params);

  Number[] queryNumbers(String sql, Object... params);

  int queryInt(String sql, Object... params);

  <T> T queryObject(String sql, Object... params);

  MetaData getDatabaseMetaData();

  void deleteRecords(Set<Long> idSet);

  <T extends RecordBase> T getRecord(Long id);

  <T extends RecordTable> T getStore(Class<? extends RecordBase> clazz);

  void attachStore(RecordBase rec);

  <S extends RecordBase> S newRecord(Class<S> clazz);

  /**
   * Each call sets a new savepoint; the returned SavePoint later calls back into releaseSavePoint
   * or rollbackSavePoint.
   */
  SavePoint setSavePoint();

  void releaseSavePoint(SavePoint savePt);

  void rollbackSavePoint(SavePoint savePt);

  void rollbackAllSavePoints();

  Object claimRecord(Long id);

  void lockRecord(RecordStore store, Long id);

  void lockRecords(RecordStore store, Long[] ids);

  void unlockRecord(RecordStore store, Long id);

  void unlockRecords(RecordStore store, Long[] ids);

  void releaseRecord(RecordStore store, Long id);

  void releaseRecords(RecordStore store, Long[] ids);

  Long nextId(RecordStore store);

  Long nextIdForTable(int tableNumber);

  // ---------------------------------------------------------------------------
  // 行ごとの処理。実装はSessionBase

  /** クエリを実行し、各行についてhandlerを呼び出す。progRootはnullでもよい */
  void query(ProgressTracker progRoot, String sql, Object[] params, QueryResult.ResultHandler handler);

  /** 1列目の値を集める */
  <T> List<T> queryColumn(Class<T> clazz, String sql, Object... params);

  /** IN句に指定できるパラメータの最大数 */
  int getMaxInParams();

  // ---------------------------------------------------------------------------
  // 呼び出し側で使われている別名

  default QueryResult query(String sql, Object... params) { return executeQuery(sql, params); }
  /**
   * These query aliases return the same open result as executeQuery, so the caller must close it
   * in the same way.
   */
  default QueryResult queryWithParams(String sql, Object[] params) { return executeQuery(sql, params); }
  default QueryResult openSelect(String sql, Object... params) { return executeQuery(sql, params); }

  /**
   * Row-by-row aliases of query; progRoot may be null here too.
   */
  default void queryEach(ProgressTracker progRoot, String sql, Object[] params, QueryResult.ResultHandler handler) { query(progRoot, sql, params, handler); }
  default void queryForEach(ProgressTracker progRoot, String sql, Object[] params, QueryResult.ResultHandler handler) { query(progRoot, sql, params, handler); }
  default void forEachRow(ProgressTracker progRoot, String sql, Object[] params, QueryResult.ResultHandler handler) { query(progRoot, sql, params, handler); }

  /**
   * Return the update count from executeUpdate.
   */
  default int update(String sql, Object... params) { return executeUpdate(sql, params); }
  default int execute(String sql, Object... params) { return executeUpdate(sql, params); }

  /**
   * Both return queryInt's single int result.
   */
  default int queryCount(String sql, Object... params) { return queryInt(sql, params); }
  default int queryForInt(String sql, Object... params) { return queryInt(sql, params); }

  default <T> T queryValue(String sql, Object... params) { return queryObject(sql, params); }
  default <T> T selectValue(String sql, Object... params) { return queryObject(sql, params); }
  default <T> T queryScalar(String sql, Object... params) { return queryObject(sql, params); }
  default Number[] selectNumbers(String sql, Object... params) { return queryNumbers(sql, params); }

  /**
   * The element type is inferred at the call, not checked, so these sets hold whatever querySet
   * puts in them.
   */
  default Set<Long> queryIds(String sql, Object... params) { return querySet(sql, params); }
  default Set<Long> queryIdSet(String sql, Object... params) { return querySet(sql, params); }
  default Set<Long> selectIdSet(String sql, Object... params) { return querySet(sql, params); }
  default Set<Long> selectIds(String sql, Object... params) { return querySet(sql, params); }
  default Set<Long> queryLongSet(String sql, Object... params) { return querySet(sql, params); }
  default Set<Long> queryKeys(String sql, Object... params) { return querySet(sql, params); }

  default <T> T[] queryValues(Class<T> clazz, String sql, Object... params) { return queryArray(clazz, sql, params); }
  default <T> T[] selectValues(Class<T> clazz, String sql, Object... params) { return queryArray(clazz, sql, params); }
  default <T> T[] selectArray(Class<T> clazz, String sql, Object... params) { return queryArray(clazz, sql, params); }

  /** 各行をbeanとして取得する。SQLの書き方はDbConnection.prepareBeanQueryを参照 */
  default <T> BeanQuery<T> select(Class<T> clazz, String sql, Object... params) { return ((DbConnection) this).prepareBeanQuery(clazz, sql, params); }
  /**
   * select casts this to DbConnection, so every bean alias throws ClassCastException on any other
   * implementation.
   */
  default <T> BeanQuery<T> selectObjects(Class<T> clazz, String sql, Object... params) { return select(clazz, sql, params); }
  default <T> BeanQuery<T> query(Class<T> clazz, String sql, Object... params) { return select(clazz, sql, params); }
  /**
   * Reads every remaining row and closes the query before returning, through BeanQuery.toArray.
   */
  default <T> T[] selectList(Class<T> clazz, String sql, Object... params) { return select(clazz, sql, params).toArray(); }
  default <T> BeanQuery<T> queryRows(Class<T> clazz, String sql, Object... params) { return select(clazz, sql, params); }

  default MetaData getMetaData() { return getDatabaseMetaData(); }

  /**
   * Returns this session itself, not a new connection.
   */
  default Session getConnection() { return this; }

  /**
   * Every one of these sets a new savepoint, even getTransaction, so calling one twice gives two
   * savepoints.
   */
  default Transaction beginTransaction() { return setSavePoint(); }
  default Transaction startTransaction() { return setSavePoint(); }
  default Transaction getTransaction() { return setSavePoint(); }
  default Transaction begin() { return setSavePoint(); }
  default Transaction savepoint() { return setSavePoint(); }
  default Transaction savePoint() { return setSavePoint(); }
  default Transaction setSavepoint() { return setSavePoint(); }
  default Transaction createSavepoint() { return setSavePoint(); }
  default Transaction beginSavepoint() { return setSavePoint(); }
  default Transaction beginSavePoint() { return setSavePoint(); }
  default Transaction createSavePoint() { return setSavePoint(); }

  default Long newRecordId(RecordStore store) { return nextId(store); }
  default Object getRecordLocker(Long id) { return claimRecord(id); }
  /**
   * Each note method forwards to a different lock method: insert to lockRecord, update to
   * unlockRecord, delete to releaseRecord.
   */
  default void noteInserted(RecordStore store, Long id) { lockRecord(store, id); }
  default void noteUpdated(RecordStore store, Long id) { unlockRecord(store, id); }
  default void noteDeleted(RecordStore store, Long id) { releaseRecord(store, id); }

  /**
   * All lookups by ID share getRecord. The result type is inferred at the call, so a wrong target
   * type fails with ClassCastException at the assignment.
   */
  default <T extends RecordBase> T findRecordById(Long id) { return getRecord(id); }
  default <T extends RecordBase> T findById(Long id) { return getRecord(id); }
  default <T extends RecordBase> T findRecord(Long id) { return getRecord(id); }
  default <T extends RecordBase> T find(Long id) { return getRecord(id); }
  default <T extends RecordBase> T loadRecord(Long id) { return getRecord(id); }
  default <T extends RecordBase> T load(Long id) { return getRecord(id); }
  default <T extends RecordBase> T getRecordById(Long id) { return getRecord(id); }
  default <T extends RecordBase> T getById(Long id) { return getRecord(id); }
  /**
   * lookup is overloaded: a Long argument finds a record, and a Class argument finds a store.
   */
  default <T extends RecordBase> T lookup(Long id) { return getRecord(id); }
  default <T extends RecordBase> T getEntity(Long id) { return getRecord(id); }
  default <T extends RecordBase> T findEntity(Long id) { return getRecord(id); }
  default <T extends RecordBase> T findGoods(Long id) { return getRecord(id); }
  default <T extends RecordBase> T getGoods(Long id) { return getRecord(id); }
  default <T extends RecordBase> T findContactSet(Long id) { return getRecord(id); }
  default <T extends RecordBase> T findDeduction(Long id) { return getRecord(id); }

  /**
   * Every store alias returns getStore's result, typed by the caller's assignment.
   */
  default <T extends RecordTable> T storeFor(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T storeOf(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T st(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T get(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T lookup(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T getDao(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T getFactory(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T getFinder(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T getService(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T getInstance(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T getRecordStore(Class<? extends RecordBase> clazz) { return getStore(clazz); }
  default <T extends RecordTable> T getTable(Class<? extends RecordBase> clazz) { return getStore(clazz); }

  /**
   * where句を組み立てる。条件はandで結合され、toString()で" where ..."(条件が無ければ空文字列)になる。
   */
  public static class WhereClause implements Cloneable {

    /**
     * Conditions are joined as given, so each one needs its own parentheses if it contains or.
     * Otherwise a or b joined with c reads as a or (b and c).
     */
    protected java.util.ArrayList<String> conditions = new java.util.ArrayList<String>();

    /**
     * Returns this so calls chain; addCondition and and do the same.
     */
    public WhereClause add(String condition) {
      conditions.add(condition);
      return this;
    }

    public WhereClause addCondition(String condition) {
      return add(condition);
    }

    public WhereClause and(String condition) {
      return add(condition);
    }

    public String getContent() {
      // For example, adding a = 1 and then b = 2 gives a = 1 and b = 2.
      return String.join(" and ", conditions);
    }

    @Override
    public String toString() {
      if (conditions.isEmpty()) return "";
      // The leading space lets the result be appended directly after a table name.
      return " where " + getContent();
    }

    @Override
    public Object clone() {
      try {
        WhereClause c = (WhereClause) super.clone();
        // The list is copied so that conditions added to the clone do not appear in the original.
        c.conditions = new java.util.ArrayList<String>(conditions);
        return c;
      } catch (CloneNotSupportedException ex) {
        // Cannot happen, since this class implements Cloneable.
        throw new InternalError();
      }
    }
  }
}
