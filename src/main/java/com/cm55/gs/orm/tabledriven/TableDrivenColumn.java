/*
 * Column type for table-driven displays; it reads text from the source record as TableColumn does,
 * and exposes that record publicly through getRecord.
 */
package com.cm55.gs.orm.tabledriven;

import com.cm55.gs.orm.table.TableColumn;

/**
 * 表示する列。
 */
public class TableDrivenColumn extends TableColumn {

  /**
   * With no field name the default cell text is always empty, so this form suits subclasses that
   * override getCellText or getText.
   */
  public TableDrivenColumn(String name, Object source, int alignment) {
    super(name, source, null);
    this.alignment = alignment;
  }

  public TableDrivenColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  /** ソースの表のrow行目のレコード */
  public Object getRecord(int row) {
    return recordAt(row);
  }

  public static class StringColumn extends TableDrivenColumn {
    public StringColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class DateColumn extends TableDrivenColumn {
    public DateColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class TimeColumn extends TableDrivenColumn {
    public TimeColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 真偽値。真なら○ */
  public static class BoolColumn extends TableDrivenColumn {
    public BoolColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      // 1 centres the mark.
      alignment = 1;
    }

    @Override
    public String getCellText(int row) {
      // Same flag rule as getBoolean: a non-zero number or Boolean.TRUE shows the mark.
      return getBoolean(row, fieldName) ? "○" : "";
    }
  }
}
