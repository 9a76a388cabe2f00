/*
 * Data list over a record class in which a subclass assigns mainTable, which is cast to
 * RecordList, and dataList. setSql reselects the main table and reloads the list, and the row
 * count and data set come from dataList.
 */
package com.cm55.gs.orm.model;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

/**
 * レコードクラスを元にしたデータの並び。サブクラスがmainTableとdataListを組み立てる。
 */
public class ModelTable<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Class<T> recordClass;

  protected DataList dataList;

  protected DataFormer mainTable;

  public ModelTable(Session session, Class<T> recordClass) {
    this.session = session;
    this.recordClass = recordClass;
  }

  /** 元の表をIDを返すSQLで指定して読み直す */
  public void setSql(String sql, Object... params) {
    ((RecordList<?>) mainTable).setSql(sql, params);
    // Reloads after setSql so every former rebuilds from the new main selection.
    dataList.load();
  }

  public int getRowCount() {
    return dataList.getRowCount();
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return dataList;
  }
}
