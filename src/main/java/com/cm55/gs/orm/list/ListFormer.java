/*
 * Table whose load step delegates to buildData. When it joins a group, it filters the group's
 * tables down to ListFormers and passes them to initialize, along with the group if that group is
 * a DataList.
 */
package com.cm55.gs.orm.list;

import com.cm55.gs.orm.table.Table;
import com.cm55.gs.orm.table.TableGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 前の表のデータをもとにbuildDataで自分のデータを作る表。
 */
public abstract class ListFormer extends Table {

  /** 属する並び */
  protected DataList dataList;

  @Override
  protected void joined(com.cm55.gs.orm.table.DataSet group, Table[] tables) {
    List<ListFormer> formers = new ArrayList<ListFormer>();
    for (Table table : tables) if (table instanceof ListFormer) formers.add((ListFormer) table);
    // A group that is not a DataList gives null, so dataList stays null in that case.
    initialize(group instanceof DataList ? (DataList) group : null, formers.toArray(new ListFormer[0]));
  }

  /** 並びに入ったときに呼ばれる */
  protected void initialize(DataList dataList, ListFormer[] formers) {
    // Subclasses overriding initialize must call super, or dataList stays unset.
    this.dataList = dataList;
  }

  @Override
  protected void load(com.cm55.gs.orm.table.DataCache dataCache) {
    buildData(dataCache);
  }

  /**
   * Implementations build this table's row array and store it in the cache.
   */
  protected abstract void buildData(DataCache dataCache);
}
