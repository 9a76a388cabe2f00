/*
 * Grid column whose cell text comes from getValue, which by default reads the source record's
 * field through the inherited valueAt. getCellText shows null as an empty string and any other
 * value through toString. The nested subclasses change at most the alignment and, in IAccessor,
 * the value type.
 */
package com.cm55.gs.orm.access;

import com.cm55.gs.orm.table.TableColumn;

/**
 * 列。値はgetValueで得て表示する。
 */
public class Accessor extends TableColumn {

  public Accessor(String name, Object source) {
    super(name, source, null);
  }

  public Accessor(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  /** ソースの表のrow行目のレコード */
  @SuppressWarnings("unchecked")
  public <T> T getRowRecord(int row) {
    return (T) recordAt(row);
  }

  /** row行目の値。既定ではソースのレコードのフィールド値 */
  protected Object getValue(int row) {
    return valueAt(row);
  }

  @Override
  public String getCellText(int row) {
    // Going through the overridable getValue lets a subclass change the text without overriding
    // this method.
    Object value = getValue(row);
    return value == null ? "" : value.toString();
  }

  /** 時刻など */
  public static class DAccessor extends Accessor {
    public DAccessor(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 文字列 */
  public static class DAccessorS extends Accessor {
    public DAccessorS(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 日付 */
  public static class JDAccessor extends Accessor {
    public JDAccessor(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 整数(右寄せ) */
  public static class IAccessor extends Accessor {
    public IAccessor(String name, Object source) {
      super(name, source);
      alignment = 2;
    }

    public IAccessor(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      alignment = 2;
    }

    @Override
    protected Integer getValue(int row) {
      Object value = super.getValue(row);
      // Any Number is narrowed with intValue: 12.9 becomes 12 and 4294967297L wraps to 1. A value
      // that is not a Number throws ClassCastException.
      return value == null ? null : ((Number) value).intValue();
    }
  }

  /** 金額(右寄せ) */
  public static class HAccessor extends Accessor {
    public HAccessor(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      alignment = 2;
    }
  }
}
