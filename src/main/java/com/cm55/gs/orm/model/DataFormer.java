/*
 * Table whose load step delegates to form. When it joins a group, it keeps only the DataFormers
 * among the group's tables and passes them to initialize, along with the group if that group is a
 * model DataList.
 */
package com.cm55.gs.orm.model;

import com.cm55.gs.orm.table.Table;
import com.cm55.gs.orm.table.TableGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 前の表のデータをもとにformで自分のデータを作る表。
 */
public abstract class DataFormer extends Table {

  /** 属する並び */
  protected DataList dataList;

  /** dataListと同じ */
  protected DataList ownerList;

  @Override
  protected void joined(com.cm55.gs.orm.table.DataSet group, Table[] tables) {
    List<DataFormer> formers = new ArrayList<DataFormer>();
    for (Table table : tables) if (table instanceof DataFormer) formers.add((DataFormer) table);
    // A group that is not a model DataList gives null for both dataList and ownerList.
    initialize(group instanceof DataList ? (DataList) group : null, formers.toArray(new DataFormer[0]));
  }

  /** 並びに入ったときに呼ばれる */
  protected void initialize(DataList dataList, DataFormer[] formers) {
    this.dataList = dataList;
    // Set to the same value as dataList.
    this.ownerList = dataList;
  }

  @Override
  protected void load(com.cm55.gs.orm.table.DataCache dataCache) {
    form(dataCache);
  }

  /**
   * Implementations build this table's row array and put it in the cache.
   */
  protected abstract void form(DataCache dataCache);
}
