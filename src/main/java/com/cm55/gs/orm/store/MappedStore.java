/*
 * Store for a record class in which a subclass assigns backingStore and classIndexer. Loading, row
 * counts and the data set go through backingStore, and getRecord reads rows by number from
 * classIndexer cast to Table.
 */
package com.cm55.gs.orm.store;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.Table;

/**
 * レコードクラスのレコードを表の並びで読むストア。サブクラスがbackingStoreとclassIndexerを組み立てる。
 */
public class MappedStore<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected CompositeStore backingStore;

  protected RecordIndexer classIndexer;

  public MappedStore(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** 読み直す */
  public void load() {
    // Throws NullPointerException if no subclass has assigned backingStore.
    backingStore.load();
  }

  public int getRowCount() {
    return backingStore.getRowCount();
  }

  public T getRecord(int row) {
    // The cast requires classIndexer to be a Table, or ClassCastException is thrown.
    return ((Table) classIndexer).getRecord(row);
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return backingStore;
  }
}
