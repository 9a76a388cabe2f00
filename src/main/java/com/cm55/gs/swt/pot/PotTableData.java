/*
 * Defines the 32-character record layout stored under PotData.FILENO_3, with a deleted flag, date,
 * time and JAN, and leaves accept to subclasses.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.pot.PotData;
import com.cm55.gs.orm.Session;
import com.cm55.util.TypeMarker;

/**
 * 日時とJANコードだけのPOTデータ（クリップ用）。受け入れは利用側が決める。
 */
public abstract class PotTableData extends DataGridBase<PotTableData.Row, Object> {

  private static final long serialVersionUID = 1L;

  /**
   * Column names map by reflection to setDeleted, setDate, setTime and setJanCode, which must be
   * public String setters on Row or its superclass.
   */
  protected PotTableData(Session session) {
    // 1+10+8+13 = 32文字
    super(session, PotData.FILENO_3, 32, Row.class, new ColumnSpec[] {
        new ColumnSpec("deleted", 1),
        new ColumnSpec("date", 10),
        new ColumnSpec("time", 8),
        new ColumnSpec("janCode", 13)
    });
  }

  @Override
  protected Row createRow() {
    return new Row(this);
  }

  @TypeMarker
  public static class Row extends PotLine {
    protected Row(DataGridBase potData) {
      super(potData);
    }
  }
}
