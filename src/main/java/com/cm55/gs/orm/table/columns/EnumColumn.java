/*
 * Enum column adding nothing to TableColumn.EnumColumn: the stored ordinal shows as the constant's
 * desc or its toString.
 */
package com.cm55.gs.orm.table.columns;

import com.cm55.gs.orm.table.TableColumn;

/**
 * 列挙の序数を持つフィールドの列。
 */
public class EnumColumn extends TableColumn.EnumColumn {
  public EnumColumn(String name, Object source, String fieldName, Class<? extends Enum<?>> enumClass) {
    super(name, source, fieldName, enumClass);
  }
}
