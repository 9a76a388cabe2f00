/*
 * Wraps one GoodsList.Row so that values can be replaced column by column without changing the
 * underlying row. getValue returns a replacement stored by setValue when there is one, otherwise
 * the row's own value, and in both cases passes it through TextUtil.collapseWhitespace.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.goods.Goods;
import com.cm55.util.TextUtil;

import java.util.EnumMap;
import java.util.Map;

public class SheetRow {

  /**
   * 元のレコード
   */
  protected GoodsList.Row row;

  protected Map<ColumnType, String> values = new EnumMap<ColumnType, String>(ColumnType.class);

  public SheetRow(GoodsList.Row row) {
    this.row = row;
  }

  /**
   * リストレコードを取得する
   */
  public GoodsList.Row getRecord() { return row; }
  
  public GoodsList getGoodsList() {
    return row.getGoodsList();
  }

  public String getValue(ColumnType colFunc) {
    String value = values.get(colFunc);
    if (value == null) value = row.getValue(colFunc);
    value = TextUtil.collapseWhitespace(value);
    return value;
  }

  /**
   * Storing null counts as no replacement, because getValue then falls back to the row's value.
   */
  public void setValue(ColumnType colFunc, String value) {
    values.put(colFunc, value);
  }
  
  /**
   * 既に処理済みとしてマークする
   */
  public void markProcessed() {
    row.setStatus(GoodsList.RowStatus.PROCESSED);
  }

  /**
   * 商品を取得する
   */
  public Goods getGoods() {
    return getRecord().getGoods();
  }

}
