/*
 * Metadata holder for a record class. It exposes metaGroup, which a subclass assigns, both from
 * getMetaGroup and as its data set. recordColumns is likewise left for a subclass to assign. Both
 * getters return null until metaGroup is set.
 */
package com.cm55.gs.orm.meta;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.meta.column.RecordColumns;

/**
 * レコードクラスのメタ情報。サブクラスがmetaGroupを組み立てる。
 */
public class RecordMeta<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected MetaGroup metaGroup;

  protected RecordColumns<T> recordColumns;

  public RecordMeta(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  public MetaGroup getMetaGroup() {
    return metaGroup;
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return metaGroup;
  }
}
