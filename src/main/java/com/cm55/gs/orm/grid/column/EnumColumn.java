/*
 * Places GridColumn.EnumValue in the column package; the enum class field and enum text rendering
 * are inherited unchanged.
 */
package com.cm55.gs.orm.grid.column;

import com.cm55.gs.orm.grid.GridColumn;

/**
 * 列挙の序数を持つフィールドの列。
 */
public class EnumColumn extends GridColumn.EnumValue {
  public EnumColumn(String name, Object source, String fieldName, Class<? extends java.lang.Enum<?>> enumClass) {
    super(name, source, fieldName, enumClass);
  }
}
