/*
 * Display columns whose cell text always comes from formatCell: getCellText is final and
 * delegates, so subclasses change the output only by overriding formatCell. The nested classes
 * read a named field of the source table's record, and may set alignment or turn the value into a
 * mark or an enum name.
 */
package com.cm55.gs.orm.table;

/**
 * 表示する列。formatCellで行の表示文字列を作る。
 */
public class ColumnModel extends TableColumn {

  public ColumnModel(String name, Object source) {
    super(name, source, null);
  }

  public ColumnModel(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  @Override
  public final String getCellText(int row) {
    return formatCell(row);
  }

  /** 行の表示文字列。既定ではソースのレコードのフィールド値 */
  public String formatCell(int row) {
    // valueAt yields null when the row has no RecordBase record or no field name, and null shows
    // as an empty string.
    Object value = valueAt(row);
    return value == null ? "" : value.toString();
  }

  public static class FieldColumn extends ColumnModel {
    public FieldColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class TextColumn extends FieldColumn {
    public TextColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 数値(右寄せ) */
  public static class NumberColumn extends FieldColumn {
    public NumberColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      alignment = 2;
    }
  }

  /** 真偽値。真なら○ */
  public static class FlagColumn extends FieldColumn {
    public FlagColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      alignment = 1;
    }

    @Override
    public String formatCell(int row) {
      // A numeric field counts as true when it is non-zero, so 0 shows empty and 1 shows the mark.
      return getBoolean(row, fieldName) ? "○" : "";
    }
  }

  /** 列挙の序数 */
  public static class EnumColumn extends FieldColumn {
    private final TableColumn.EnumColumn names;

    public EnumColumn(String name, Object source, String fieldName, Class<? extends Enum<?>> enumClass) {
      super(name, source, fieldName);
      // The qualified name is needed because this nested EnumColumn hides TableColumn.EnumColumn;
      // the helper gets the same source and field, so it reads the same value.
      names = new TableColumn.EnumColumn(name, source, fieldName, enumClass);
    }

    @Override
    public String formatCell(int row) {
      return names.getCellText(row);
    }
  }
}
