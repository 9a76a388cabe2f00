/*
 * Base for one table in a data set. The set attaches the session and later calls loadInto with a
 * shared cache, and load puts this table's rows into that cache. Row count and record lookups then
 * read whichever cache was loaded last. The static helpers turn IDs, or the parents' foreign keys,
 * into record arrays of the same length as their input.
 */
package com.cm55.gs.orm.table;

import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordBase;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 行をそろえて結合される表の1つ。TableGroupに順に並べられ、前の表の行をもとに自分の行を
 * DataCacheに入れる(load)。i番目の行はどの表でも同じ元レコードに対応する。
 */
public abstract class Table implements TableRef, TableSource, com.cm55.gs.orm.grid.Reference, com.cm55.gs.orm.grid.TableMapping,
    com.cm55.gs.orm.grid.TableBinding, com.cm55.gs.orm.tabledriven.TableSource, DataSource, ColumnSource, com.cm55.gs.orm.cache.CacheElement, com.cm55.gs.orm.meta.MetaElement, com.cm55.gs.orm.relation.RelationNode,
    com.cm55.gs.orm.join.JoinNode, com.cm55.gs.orm.view.ViewElement {

  /** 属する並び */
  protected DataSet group;

  /** 読み込み中のセッション */
  protected Session session;

  /** 最後に読み込んだキャッシュ */
  protected DataCache dataCache;

  /** グループに入るときに呼ばれる */
  protected void attach(Session session) {
    this.session = session;
  }

  public DataSet getDataSet() {
    return group;
  }

  /** グループの全表がそろったときに呼ばれる */
  protected void joined(DataSet group, Table[] tables) {
  }

  /** 自分の行をキャッシュに入れる */
  protected abstract void load(DataCache dataCache);

  final void loadInto(DataCache dataCache) {
    // Kept so that getRowCount and getRecord read this cache after load returns; getRecord needs
    // at least one prior load, because before it this field is null.
    this.dataCache = dataCache;
    load(dataCache);
  }

  /** 最後に読み込んだ行数 */
  public int getRowCount() {
    if (dataCache == null) return 0;
    Object[] rows = dataCache.get(this);
    return rows == null ? 0 : rows.length;
  }

  /** 最後に読み込んだ行 */
  @SuppressWarnings("unchecked")
  public <T> T getRecord(int row) {
    return (T) dataCache.getRow(this, row);
  }

  /** sqlがあればそれを実行して得たID(1列目)、無ければids */
  protected static Long[] selectIds(Session session, Long[] ids, String sql, Object[] params) {
    if (sql == null) return ids;
    return session.queryArray(Long.class, sql, params == null ? new Object[0] : params);
  }

  /** IDの並びに対応するレコードの配列。見つからないIDやnullのIDの位置はnull */
  @SuppressWarnings("unchecked")
  protected static <T extends Record> T[] fetchRecords(Session session, Class<T> clazz, Long[] ids) {
    T[] result = (T[]) Array.newInstance(clazz, ids.length);
    // The LinkedHashSet drops duplicate IDs and the null is removed, so the store is asked once
    // per distinct ID; with no IDs left, the all-null array is returned without touching the
    // store.
    Set<Long> idSet = new LinkedHashSet<Long>(Arrays.asList(ids));
    idSet.remove(null);
    if (idSet.isEmpty()) return result;
    RecordStore<T> store = session.getStore(clazz);
    Map<Long, T> map = store.getRecordMapByIds(idSet);
    for (int i = 0; i < ids.length; i++) {
      // For ids {5, null, 5, 9} the result is {r5, null, r5, r9}, and an ID absent from the
      // returned map stays null.
      if (ids[i] != null) result[i] = map.get(ids[i]);
    }
    return result;
  }

  /**
   * 親の行のレコードが外部キーで参照するclazzのレコードを、親の行にそろえて取得する。
   * 外部キーは親のレコードクラスの列のうち、clazzに依存する最初の列。
   */
  protected static <T extends Record> T[] fetchReferenced(Session session, Class<T> clazz, Object[] parentRows) {
    Long[] ids = new Long[parentRows == null ? 0 : parentRows.length];
    for (int i = 0; i < ids.length; i++) {
      Object parent = parentRows[i];
      // Parent rows that are null or not RecordBase keep a null ID, which fetchRecords turns into
      // a null row.
      if (!(parent instanceof RecordBase)) continue;
      // The key field is looked up for each row from that row's own class, so parents of different
      // subclasses can use different fields.
      EntityMapping.DbField field = foreignKey(((RecordBase) parent).getClass(), clazz);
      if (field == null) continue;
      try {
        ids[i] = (Long) field.getJavaField().get(parent);
      } catch (IllegalAccessException ex) {
        throw new InternalError(ex.toString());
      }
    }
    return fetchRecords(session, clazz, ids);
  }

  private static EntityMapping.DbField foreignKey(Class<? extends RecordBase> from, Class<?> to) {
    for (EntityMapping.DbField field : EntityMapping.getMapping(from).getFields()) {
      // Identity comparison: only a field that depends on exactly this class matches, and the
      // first such field in mapping order is used.
      if (field.getDependsOn() == to) return field;
    }
    return null;
  }
}
