/*
 * Defines a column class and nested column kinds that pass their name, source and field name
 * straight to ColumnSpec. Only QuantityColumn and EnumColumn add anything: the first replaces the
 * inherited alignment, and the second renders cell text through an enum class.
 */
package com.cm55.gs.orm.grid;

/**
 * ソースの表の行をもとに表示する列。
 */
public class DataColumn extends ColumnSpec {

  /**
   * This constructor takes no field name, so what the column shows is left to ColumnSpec's
   * two-argument form.
   */
  public DataColumn(String name, Object source) {
    super(name, source);
  }

  public DataColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  public static class TextColumn extends DataColumn {
    public TextColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class CodeColumn extends DataColumn {
    public CodeColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class DateColumn extends DataColumn {
    public DateColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class TimeColumn extends DataColumn {
    public TimeColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class QuantityColumn extends DataColumn {
    public QuantityColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      // Assigned after the superclass constructor has run, so it replaces whatever alignment
      // ColumnSpec set; 2 is the same value that GridColumn.RightAligned and AmountColumn assign.
      alignment = 2;
    }
  }

  public static class EnumColumn extends DataColumn {
    /**
     * The enum type that enumText uses to turn the stored value into text; because it is final,
     * the column's rendering is fixed at construction.
     */
    protected final Class<? extends java.lang.Enum<?>> enumClass;

    public EnumColumn(String name, Object source, String fieldName, Class<? extends java.lang.Enum<?>> enumClass) {
      super(name, source, fieldName);
      this.enumClass = enumClass;
    }

    @Override
    public String getCellText(int row) {
      // Reads the row's raw field value with the inherited valueAt and hands it, together with
      // enumClass, to the inherited enumText.
      return enumText(valueAt(row), enumClass);
    }
  }
}
