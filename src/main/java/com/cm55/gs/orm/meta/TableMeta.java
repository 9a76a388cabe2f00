/*
 * Table metadata for a record class. It exposes compositeElement, which a subclass assigns, both
 * from its getter and as its data set. classElement is also left for a subclass to assign. Both
 * getters return null until compositeElement is set.
 */
package com.cm55.gs.orm.meta;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.meta.elements.ClassElement;

/**
 * テーブルのメタ情報。サブクラスがcompositeElementを組み立てる。
 */
public class TableMeta<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected CompositeElement compositeElement;

  protected ClassElement<T> classElement;

  public TableMeta(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  public CompositeElement getCompositeElement() {
    return compositeElement;
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return compositeElement;
  }
}
