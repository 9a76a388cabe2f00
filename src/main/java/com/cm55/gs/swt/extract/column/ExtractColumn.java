/*
 * Turns each displayed filter condition into one output column, named after the condition; a row's
 * cell holds the condition's description when the row's ID passes the condition.
 */
package com.cm55.gs.swt.extract.column;

import com.cm55.gs.bl.filter.FilterList;

import java.util.Set;

/**
 * 抽出値の列。表示状態にした抽出条件一つについて、各商品の抽出値（条件に合えばその内容）を出力する。
 */
public class ExtractColumn {

  /** 抽出条件 */
  protected final FilterList.Item<?> item;

  public ExtractColumn(FilterList.Item<?> item) {
    this.item = item;
  }

  /** 列の名前。条件の名前 */
  public String getName() {
    return item.getName();
  }

  /** 列の幅 */
  public int getWidth() {
    // Width grows by 16 per name character, with 80 as the minimum: a 3-character name gets 80, a
    // 7-character name 112.
    return Math.max(80, item.getName().length() * 16);
  }

  /** 揃え。Alignmentのordinal（左詰） */
  public int getShift() {
    return 0;
  }

  /** 指定IDの抽出値。条件に合わない、あるいは条件が無効ならば空 */
  public Object getValue(Long id) {
    if (!item.isValid()) return "";
    Set<Long> keys = item.getKeys();
    // A null key set counts as matching every ID, so the description then appears on every row.
    if (keys != null && !keys.contains(id)) return "";
    return item.describe();
  }

  /** 表示状態の有効な条件の列 */
  public static ExtractColumn[] displayedColumns(FilterList filterList) {
    FilterList.Item<?>[] items = filterList.getDisplayedItems();
    ExtractColumn[] columns = new ExtractColumn[items.length];
    for (int i = 0; i < items.length; i++) columns[i] = new ExtractColumn(items[i]);
    return columns;
  }
}
