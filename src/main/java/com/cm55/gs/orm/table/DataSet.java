/*
 * Owns an ordered array of tables that share row indexes, and reloads them together. The
 * constructor binds each table to this set and its session, then tells every table the full list.
 * load fills a fresh DataCache in array order, so a table that reads another table's rows must
 * come after it. Once all tables are loaded, it swaps in the new cache and posts a ResetEvent.
 */
package com.cm55.gs.orm.table;

import com.cm55.gs.orm.Session;

/**
 * 行をそろえた表の並び。先頭が元になる表で、各表はそれより前の表をもとに読み込まれる。
 * 読み直すとResetEventを通知する。
 */
public class DataSet extends com.cm55.util.EventBus2 implements TableSource {

  protected final Session session;

  protected final Table[] tables;

  /** 最後に読み込んだ結果 */
  public DataCache dataCache = new DataCache();

  /** dataCacheと同じ */
  public DataCache cache = dataCache;

  public DataSet(Session session, Object... tables) {
    this.session = session;
    this.tables = new Table[tables.length];
    for (int i = 0; i < tables.length; i++) {
      // Each argument must be a Table at runtime, or the cast throws.
      this.tables[i] = (Table) tables[i];
      this.tables[i].group = this;
      this.tables[i].attach(session);
    }
    // Runs after the first loop, so every member is already attached when any table is told about
    // the others.
    for (Table table : this.tables) table.joined(this, this.tables);
  }

  public Session getSession() {
    return session;
  }

  public DataSet getDataSet() {
    return this;
  }

  /** 元になる表 */
  public Table getRootTable() {
    return tables[0];
  }

  /** 全表を読み直す */
  public DataCache load() {
    DataCache cache = new DataCache();
    // Filling a new cache and assigning it only afterwards keeps readers on the previous rows
    // until every table has loaded.
    for (Table table : tables) table.loadInto(cache);
    dataCache = cache;
    this.cache = cache;
    post(new ResetEvent());
    return cache;
  }

  /** 先頭の表の行数 */
  public int getRowCount() {
    return tables.length == 0 ? 0 : tables[0].getRowCount();
  }

  /** 行が変わったことを通知する */
  public void fireRowChanged(int row) {
    post(new RowChangedEvent(row));
  }

  /** 行の表のうち、レコードがrecordClassのものの、row行目のレコード。無ければnull */
  @SuppressWarnings("unchecked")
  public <T> T getRow(int row, Class<T> recordClass) {
    for (Table table : tables) {
      Object value = dataCache.getRow(table, row);
      // Tables are searched in array order, so the first table holding a record of that class
      // wins.
      if (recordClass.isInstance(value)) return (T) value;
    }
    return null;
  }

  /** row行目からcount行 */
  public Row getRow(int row, int count) {
    return new Row(row, count);
  }

  /** 行の範囲 */
  public class Row {
    private final int start, count;

    private Row(int start, int count) {
      this.start = start;
      this.count = count;
    }

    /** 表の、この範囲の値 */
    public Object[] getValues(Object table) {
      Object[] values = new Object[count];
      // Reads dataCache at call time, so a Row made before a reload returns the newer rows;
      // indexes past the end give null.
      for (int i = 0; i < count; i++) values[i] = dataCache.getRow(table, start + i);
      return values;
    }
  }

  public static class Event {
  }

  /** 全体が読み直された */
  public static class ResetEvent extends Event {
  }

  public static class RowEvent extends Event {
    public final int row;

    public RowEvent(int row) {
      this.row = row;
    }
  }

  /** 行の内容が変わった */
  public static class RowChangedEvent extends RowEvent {
    public RowChangedEvent(int row) {
      super(row);
    }
  }
}
