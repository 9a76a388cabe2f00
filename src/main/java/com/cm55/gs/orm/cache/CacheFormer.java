/*
 * DataFormer that records its group when joining it, if the group is a DataList, and hands the
 * cache to createCache when forming.
 */
package com.cm55.gs.orm.cache;

import com.cm55.gs.orm.table.Table;
import com.cm55.gs.orm.table.TableGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 前の表のデータをもとにキャッシュを作る表。
 */
public abstract class CacheFormer extends com.cm55.gs.orm.model.DataFormer {

  /** 属する並び */
  protected DataList dataList;

  @Override
  protected void joined(com.cm55.gs.orm.table.DataSet group, Table[] tables) {
    // Collects only the CacheFormer members of the group, in their order; the default setup keeps
    // only the list.
    List<CacheFormer> formers = new ArrayList<CacheFormer>();
    for (Table table : tables) if (table instanceof CacheFormer) formers.add((CacheFormer) table);
    // A group that is not a DataList leaves dataList null.
    setup(group instanceof DataList ? (DataList) group : null, formers.toArray(new CacheFormer[0]));
  }

  /** 並びに入ったときに呼ばれる */
  protected void setup(DataList dataList, CacheFormer[] formers) {
    this.dataList = dataList;
  }

  @Override
  protected void form(com.cm55.gs.orm.model.DataCache dataCache) {
    // A cache that does not implement this package's DataCache makes this cast throw
    // ClassCastException.
    createCache((DataCache) dataCache);
  }

  protected abstract void createCache(DataCache dataCache);
}
