/*
 * Fetches records by id in one batch for a lazy cache. fetchValues copies the requested ids and
 * runs a single select, putting the ids into an in-list as one array parameter behind the '['
 * marker. Each row is read through the store and mapped by its idName value. Ids with no matching
 * row are absent from the result, and an empty request returns an empty map without querying.
 */
package com.cm55.gs.orm;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** ロードマップ */
public class RecordLoader<V extends RecordBase> extends LazyMapCache<Long, V> {

  @SuppressWarnings("unused") private static final Logger log = LogFactory2
      .getLogger(RecordLoader.class);

  protected String idName; // id名(インスタンス変数名)

  /** RecordTable */
  protected RecordTable<? extends V> store;
  

  /** コンストラクタ */
  public RecordLoader(Session conn, RecordTable<? extends V> store, String idName) {
    super(conn);
    this.store = store;
    this.idName = idName;
  }

  /** {@inheritDoc} */
  @Override
  public Map<Long, V> fetchValues(Set<Long> _ids) {
    Set<Long> ids = new HashSet<Long>(_ids);

    Map<Long, V> result = new HashMap<Long, V>();
    if (ids.size() > 0) {
      String sql = "select * from " + store.getTableName() + " where " + idName + " in ([)";
      QueryResult qr = session.queryWithParams(sql, new Object[] {ids.toArray()});
      try {
        while (qr.next()) {
          V rec = store.readRecord(qr);
          Long id = (Long) rec.getObject(idName);
          result.put(id, rec);
          ids.remove(id);
        }
      } finally {
        qr.close();
      }
    }
    return result;
  }

}
