/*
 * Concrete grid column whose cell text comes from getObject, which by default is the source
 * record's field read through valueAt. Null shows as an empty string, and any other value through
 * toString. getObject is protected, so a subclass can replace the value shown. The nested kinds
 * only pass their arguments up, except that NumericColumn and its two subclasses set alignment to
 * 2.
 */
package com.cm55.gs.orm.b;

/**
 * グリッドの列。値はgetObjectで得て表示する。
 */
public class ColumnBase extends Column {

  public ColumnBase(String name, Object source) {
    super(name, source, null);
  }

  public ColumnBase(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  /** row行目の値。既定ではソースのレコードのフィールド値 */
  protected Object getObject(int row) {
    return valueAt(row);
  }

  @Override
  public String getCellText(int row) {
    // Going through the overridable getObject lets a subclass change the text without overriding
    // this method.
    Object value = getObject(row);
    return value == null ? "" : value.toString();
  }

  public static class TextColumn extends ColumnBase {
    public TextColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class CodeColumn extends ColumnBase {
    public CodeColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class DateColumn extends ColumnBase {
    public DateColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class TimeColumn extends ColumnBase {
    public TimeColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 数値(右寄せ) */
  public static class NumericColumn extends ColumnBase {
    public NumericColumn(String name, Object source) {
      super(name, source);
      alignment = 2;
    }

    public NumericColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      alignment = 2;
    }
  }

  /**
   * Gets alignment 2 through the NumericColumn constructor it calls.
   */
  public static class AmountColumn extends NumericColumn {
    public AmountColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /**
   * Also right-aligned through the NumericColumn constructor.
   */
  public static class QuantityColumn extends NumericColumn {
    public QuantityColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }
}
