/*
 * Store set for a record class that is also an EventBus2; a subclass assigns mainStore and
 * joinedStores. Reselecting rows changes the main store's SQL or IDs and then reloads
 * joinedStores. The row count and data set come from joinedStores, while getRecord reads from
 * mainStore.
 */
package com.cm55.gs.orm.storeset;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.storeset.main.MainStore;

/**
 * レコードクラスを元にしたストアの組。サブクラスがmainStoreとjoinedStoresを組み立てる。
 */
public class StoreSet<T extends Record> extends com.cm55.util.EventBus2 implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  /** 元の表の行のレコード */
  public final com.cm55.gs.orm.b.RecordAccess records = com.cm55.gs.orm.b.RecordAccess.of(this);

  protected MainStore<T> mainStore;

  protected JoinedStores joinedStores;

  public StoreSet(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** 元のストアをIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    mainStore.setSql(sql, params);
    // Reloads after setSql so the joined stores follow the main store's new rows.
    joinedStores.load();
  }

  /** 空にする */
  public void clear() {
    // Passes an empty array rather than null to setIds before reloading.
    mainStore.setIds(new Long[0]);
    joinedStores.load();
  }

  public int getRowCount() {
    return joinedStores.getRowCount();
  }

  public T getRecord(int row) {
    return mainStore.getRecord(row);
  }

  /** 主ストア */
  public MainStore<T> getMainStore() {
    return mainStore;
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return joinedStores;
  }
}
