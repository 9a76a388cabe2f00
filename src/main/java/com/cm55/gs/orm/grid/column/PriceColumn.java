/*
 * Price column that takes its fixed alignment from GridColumn.RightAligned and adds nothing of its
 * own.
 */
package com.cm55.gs.orm.grid.column;

import com.cm55.gs.orm.grid.GridColumn;

/**
 * 金額のフィールド値を右寄せで表示する列。
 */
public class PriceColumn extends GridColumn.RightAligned {
  public PriceColumn(String name, Object source, String fieldName) {
    super(name, source, fieldName);
  }
}
