/*
 * Builds, once at construction, the list of goods whose central inventory quantity differs from
 * the sum of their depot inventory quantities. Each row holds the goods id, both quantities and
 * the session, which it uses to look up the goods later. Callers read rows by index or take all
 * goods ids as one array. The list is not refreshed after construction.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;

import java.io.Serializable;

/**
 * 中央在庫と倉庫in在庫とが合わない商品のリスト
 */
public class MismatchedInventoryModel {

  private static final Logger logger = LogFactory2.getLogger(MismatchedInventoryModel.class);

  private Session session;

  private InventoryMismatchRow[] rows;

  public MismatchedInventoryModel(Session session) {
    this.session = session;
    // The depot sum is both returned and used as the filter. Goods with no depot inventory rows
    // give a null sum, which the <> test does not pass, so they are not listed.
    rows = session.query(
        InventoryMismatchRow.class,
        "select " +
            " :goodsId=giv_goods_id," +
            ":inventory=giv_quantity," +
            ":depotTotal=(select sum(div_quantity) from gs_depot_inventory DIV where div_goods_id=giv_goods_id)" +
            " from gs_goods_inventory GIV" +
            " left outer join gs_goods GDS on GDS.f_id=giv_goods_id" +
            " where giv_quantity <>" +
            "   (select sum(div_quantity) from gs_depot_inventory DIV where div_goods_id=giv_goods_id)" + "")
        .toArray();
    // Each row needs the session so that getGoods and toString can resolve the goods record from
    // its id.
    for (InventoryMismatchRow slot : rows)
      slot.session = session;
  }

  public int getRowCount() {
    return rows.length;
  }

  public InventoryMismatchRow getRow(int row) {
    return rows[row];
  }

  public Long[] getGoodsIds() {
    return new ArrayConverter<InventoryMismatchRow, Long>(Long.class) {
      @Override
      public Long convert(InventoryMismatchRow slot) {
        return slot.goodsId;
      }
    }.convertToArray(rows);
  }

  @TypeMarker
  public static class InventoryMismatchRow implements Serializable {

    private Session session;

    public Long goodsId;

    public GsQuantity inventory;

    public GsQuantity depotTotal;

    public Goods getGoods() {
      return session.getRecord(goodsId);
    }


    public void setInventory(Number value) {
      this.inventory = new GsQuantity(value);
    }

    public void setDepotTotal(Number value) {
      this.depotTotal = new GsQuantity(value);
    }

    @Override
    public String toString() {
      return getGoods().getFullName() + "," + inventory + "," + depotTotal;
    }

  }

}
