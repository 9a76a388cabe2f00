/*
 * Base for display columns. Each column finds its source table, reads that table's record for a
 * row, and turns a named field into text in getCellText, which getText calls. Subclasses change
 * the output by overriding getCellText, and set alignment in their constructors. The static
 * enumText and the getBoolean helper hold the shared conversions for enum ordinals and flags.
 */
package com.cm55.gs.orm.table;

import com.cm55.gs.orm.RecordBase;
import com.cm55.util.EDate;

import org.eclipse.swt.graphics.Color;

/**
 * 表示する表の列。行ごとに表示文字列を返す。ソースの表とフィールド名を指定すると、その行のレコードの
 * フィールド値を表示する。ソースには表(Table)か、元の表を持つデータ(TableSource)を指定する。
 */
public abstract class TableColumn {

  /** 列名 */
  public final String name;

  /** 列の属する並び */
  protected DataSet owner;

  protected final Object source;

  protected final String fieldName;

  /**
   * 0 by default, which means left-aligned.
   */
  protected int alignment;

  public TableColumn(String name) {
    this(name, null, null);
  }

  public TableColumn(String name, Object source) {
    this(name, source, null);
  }

  public TableColumn(String name, Object source, int alignment) {
    this(name, source, null);
    // Assigned after delegating, because the called constructor does not set alignment.
    this.alignment = alignment;
  }

  public TableColumn(String name, Object source, String fieldName) {
    this.name = name;
    this.source = source;
    this.fieldName = fieldName;
  }

  public String getName() {
    return name;
  }

  public void setOwner(DataSet owner) {
    this.owner = owner;
  }

  /** 0:左寄せ、1:中央、2:右寄せ */
  public int getAlignment() {
    return alignment;
  }

  public Color getForeground(int row) {
    return null;
  }

  public Color getBackground(int row) {
    return null;
  }

  public String getText(int row) {
    // Subclasses override getCellText, not this method, to change the text.
    return getCellText(row);
  }

  public String getCellText(int row) {
    Object value = valueAt(row);
    return value == null ? "" : value.toString();
  }

  /** ソースの表 */
  protected Table sourceTable() {
    // A Table is checked first, so a table used as a source reads its own rows, even though it is
    // also a TableSource whose set may have another root.
    if (source instanceof Table) return (Table) source;
    // Any other TableSource resolves to the root table of its data set; an unknown source gives
    // null, so every cell is empty.
    if (source instanceof TableSource) return ((TableSource) source).getDataSet().getRootTable();
    return null;
  }

  /** ソースの表のrow行目のレコード */
  protected Object recordAt(int row) {
    Table table = sourceTable();
    return table == null ? null : table.getRecord(row);
  }

  /** recordAtと同じ */
  protected Object getRecordAt(int row) {
    return recordAt(row);
  }

  /** ソースのレコードのフィールド値 */
  protected Object valueAt(int row) {
    Object rec = recordAt(row);
    // A null field name, or a row without a RecordBase record, yields null.
    if (!(rec instanceof RecordBase) || fieldName == null) return null;
    return ((RecordBase) rec).getObject(fieldName);
  }

  /** ソースのレコードの真偽値フィールド */
  protected boolean getBoolean(int row, String fieldName) {
    Object rec = recordAt(row);
    if (!(rec instanceof RecordBase)) return false;
    Object value = ((RecordBase) rec).getObject(fieldName);
    // Numbers are true when intValue is non-zero, and a Boolean only when it is TRUE; anything
    // else, such as the string true or null, is false. intValue truncates, so 0.5 is false.
    if (value instanceof Number) return ((Number) value).intValue() != 0;
    return Boolean.TRUE.equals(value);
  }

  /** 列挙の序数の表示名(descフィールドがあればそれ) */
  protected static String enumText(Object value, Class<? extends Enum<?>> enumClass) {
    if (!(value instanceof Number)) return "";
    Enum<?>[] values = enumClass.getEnumConstants();
    // Example: with three constants, 1 picks the second one; -1, 3 or a non-number give an empty
    // string.
    int ordinal = ((Number) value).intValue();
    if (ordinal < 0 || ordinal >= values.length) return "";
    try {
      // getField finds only a public field named desc; if desc is null or cannot be read, the
      // constant's toString is used instead.
      Object desc = enumClass.getField("desc").get(values[ordinal]);
      if (desc != null) return desc.toString();
    } catch (ReflectiveOperationException ex) {
    }
    return values[ordinal].toString();
  }

  /** 文字列の列 */
  public static class Text extends TableColumn {
    public Text(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class TextColumn extends Text {
    public TextColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class StringColumn extends Text {
    public StringColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 数値の列(右寄せ) */
  public static class NumberColumn extends TableColumn {
    public NumberColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      // 2 makes every number column right-aligned, including Money and Count.
      alignment = 2;
    }
  }

  /** 金額の列(右寄せ) */
  public static class Money extends NumberColumn {
    public Money(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  public static class MoneyColumn extends Money {
    public MoneyColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 数量の列(右寄せ) */
  public static class Count extends NumberColumn {
    public Count(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 真偽値の列。真なら○ */
  public static class BooleanColumn extends TableColumn {
    public BooleanColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
      // 1 centres the mark.
      alignment = 1;
    }

    @Override
    public String getCellText(int row) {
      return getBoolean(row, fieldName) ? "○" : "";
    }
  }

  /** 日付の列 */
  public static class DateColumn extends TableColumn {
    public DateColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 時刻の列 */
  public static class TimeColumn extends TableColumn {
    public TimeColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 列挙の序数を持つフィールドの列。列挙値の名前(descフィールドがあればそれ)を表示する */
  public static class EnumColumn extends TableColumn {
    protected final Class<? extends Enum<?>> enumClass;

    public EnumColumn(String name, Object source, String fieldName, Class<? extends Enum<?>> enumClass) {
      super(name, source, fieldName);
      this.enumClass = enumClass;
    }

    @Override
    public String getCellText(int row) {
      // valueAt supplies the stored ordinal, which enumText maps to a constant.
      return enumText(valueAt(row), enumClass);
    }
  }
}
