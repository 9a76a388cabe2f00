/*
 * Loads every stocktake record of one goods through the goods' session, sorts them and wraps each
 * in a Row for access by index.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.stocktake.StocktakeData;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 一つの商品の棚卸データの履歴。新しい順。
 */
public class StocktakeRecords {

  /** 棚卸データ一件 */
  public static class Row {
    public final StocktakeData record;
    Row(StocktakeData record) {
      this.record = record;
    }
  }

  private final Row[] rows;

  public StocktakeRecords(Goods goods) {
    StocktakeData.StocktakeDataStore store = goods.getSession().getStore(StocktakeData.class);
    StocktakeData[] recs = store.getRecordsWithParams(null, "std_goods_id=?", goods.f_id);
    // reversed() turns ascending timestamp order into newest first, so row 0 is the latest count.
    Arrays.sort(recs, Comparator.comparing((StocktakeData rec) -> rec.std_timestamp).reversed());
    rows = new Row[recs.length];
    for (int i = 0; i < recs.length; i++) rows[i] = new Row(recs[i]);
  }

  public int count() {
    return rows.length;
  }

  public Row getRow(int row) {
    return rows[row];
  }
}
