/*
 * Groups field-based column types on top of GridColumn, which supplies record lookup by row. Most
 * nested classes only forward to the three-argument GridColumn constructor. MoneyColumn replaces
 * the alignment, and EnumColumn reuses GridColumn.EnumValue for enum text.
 */
package com.cm55.gs.orm.grid;

/**
 * ソースのレコードのフィールド値を表示する列。
 */
public class FieldColumn extends GridColumn {

  public FieldColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  /**
   * Builds a column with no field name and a fixed alignment, using GridColumn's alignment
   * constructor.
   */
  public FieldColumn(String name, Object source, int alignment) {
    super(name, source, alignment);
  }

  public static class StringColumn extends FieldColumn {
    public StringColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class DateColumn extends FieldColumn {
    public DateColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class TimeColumn extends FieldColumn {
    public TimeColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class MoneyColumn extends FieldColumn {
    public MoneyColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      // Set after super returns so it overrides the inherited value; it is the same value
      // GridColumn.RightAligned uses.
      alignment = 2;
    }
  }

  /**
   * Extends GridColumn.EnumValue rather than FieldColumn, so an instanceof FieldColumn check does
   * not match it.
   */
  public static class EnumColumn extends GridColumn.EnumValue {
    public EnumColumn(String name, Object source, String fieldName, Class<? extends java.lang.Enum<?>> enumClass) {
      super(name, source, fieldName, enumClass);
    }
  }
}
