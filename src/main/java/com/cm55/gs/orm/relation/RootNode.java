/*
 * Abstract relation root on TableDef that implements RelationParent so ForeignRelations can
 * attach; Basic is its concrete form.
 */
package com.cm55.gs.orm.relation;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.cache.TableDef;

/**
 * RelationGraphの元になる表。
 */
public abstract class RootNode<T extends Record> extends TableDef<T> implements RelationParent {

  protected RootNode(Class<T> recordClass) {
    super(recordClass);
  }

  public static class Basic<T extends Record> extends RootNode<T> {
    public Basic(Class<T> recordClass) {
      super(recordClass);
    }
  }
}
