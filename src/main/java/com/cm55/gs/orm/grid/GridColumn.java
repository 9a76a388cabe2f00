/*
 * Grid column on TableColumn that adds constructors for a source without a field name or with a
 * fixed alignment, plus two accessors for a row's record. The nested EnumValue renders enum text
 * and RightAligned fixes the alignment, and other grid column classes derive from both.
 */
package com.cm55.gs.orm.grid;

import com.cm55.gs.orm.table.TableColumn;

/**
 * グリッドの列。ソースの表のrow行目のレコードをもとに表示する。
 */
public class GridColumn extends TableColumn {

  public GridColumn(String name) {
    super(name);
  }

  public GridColumn(String name, Object source) {
    // Passes null as the field name, so the column is bound to the source but to no single field.
    super(name, source, null);
  }

  public GridColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  public GridColumn(String name, Object source, int alignment) {
    super(name, source, null);
    // Assigned after super so it overrides whatever alignment TableColumn set.
    this.alignment = alignment;
  }

  /** ソースの表のrow行目のレコード */
  public Object getRecord(int row) {
    return recordAt(row);
  }

  /** getRecordと同じ */
  public Object getRowObject(int row) {
    // Both this method and getRecord delegate to recordAt with the same row, so they return the
    // same object.
    return recordAt(row);
  }

  /** 列挙の序数を持つフィールドの列 */
  public static class EnumValue extends GridColumn {
    /**
     * The enum type that getCellText passes to enumText with the raw field value.
     */
    protected final Class<? extends java.lang.Enum<?>> enumClass;

    public EnumValue(String name, Object source, String fieldName, Class<? extends java.lang.Enum<?>> enumClass) {
      super(name, source, fieldName);
      this.enumClass = enumClass;
    }

    @Override
    public String getCellText(int row) {
      return enumText(valueAt(row), enumClass);
    }
  }

  /** 右寄せの数値の列 */
  public static class RightAligned extends GridColumn {
    public RightAligned(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      alignment = 2;
    }
  }
}
