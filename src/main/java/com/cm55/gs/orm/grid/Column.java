/*
 * Grid column over GridColumn with two nested kinds: a plain text column, and a ReferenceColumn
 * whose source must be a Reference and whose alignment is set to 2.
 */
package com.cm55.gs.orm.grid;

/**
 * グリッドの列。
 */
public class Column extends GridColumn {

  public Column(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }

  public static class TextColumn extends Column {
    public TextColumn(String name, Object source, String fieldName) {
      super(name, source, fieldName);
    }
  }

  /** 参照先のレコードのフィールド値を右寄せで表示する列 */
  public static class ReferenceColumn extends Column {
    public ReferenceColumn(String name, Reference source, String fieldName) {
      super(name, source, fieldName);
      alignment = 2;
    }
  }
}
