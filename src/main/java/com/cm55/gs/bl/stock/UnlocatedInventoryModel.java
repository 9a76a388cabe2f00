/*
 * Finds depot inventory entries with a positive quantity whose goods has no location record inside
 * that depot, and lets the caller assign a depot location to each before saving. Rows are queried
 * on the first count or row call, sorted by depot number, and cached until reset. write creates
 * one GoodsLocation record for each row that has a location set; rows left without one are
 * skipped.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class UnlocatedInventoryModel {

  protected Session session;

  // 対象商品の倉庫在庫のうち、ゾーンロケーションが無い商品をリスト
  public UnlocatedInventoryModel(Session session) {
    this.session = session;
  }

  public int getRowCount() {
    loadRows();
    return rows.length;
  }

  public UnlocatedItem getRow(int row) {
    loadRows();
    return rows[row];
  }

  public class UnlocatedItem {

    public final Depot depot;

    public final Long goodsId;

    public final int quantity;

    private UnlocatedItem(Depot depot, Long goodsId, int quantity) {
      this.depot = depot;
      this.goodsId = goodsId;
      this.quantity = quantity;
    }


    public Depot getDepot() {
      return depot;
    }


    public Goods getGoods() {
      return session.getRecord(goodsId);
    }


    protected DepotLocation location;


    public void setLocation(DepotLocation location) {
      this.location = location;
    }

    public String getLocationText() {
      if (location == null) return "";
      return location.toString();
    }

    /**
     * Only the goods id and the depot location id are stored; the depot is reached through the
     * location, matching how the query joins depot locations.
     */
    public void write() {
      if (location == null) return;
      GoodsLocation.GoodsLocationStore locStore = session.getStore(GoodsLocation.class);
      GoodsLocation rec = locStore.newRecord();
      rec.glc_goods_id = goodsId;
      rec.glc_depot_loc_id = location.f_id;
      try {
        rec.write(null);
      } catch (DbException e) {
        throw new RuntimeException(e);
      }
    }
  }

  protected UnlocatedItem[] rows;

  protected void reset() {
    rows = null;
  }

  protected void loadRows() {

    if (rows != null) return;

    // Columns are read by position: goods id, depot id, quantity. Each row's depot is fetched as a
    // record so that it can be sorted and shown.
    QueryResult qr = session.executeQuery(
        "select div_goods_id, div_depot_id, div_quantity from gs_depot_inventory DIV" +
            " where div_quantity > 0 " +
            " and not exists(" +
            " select * from gs_goods_loc GLC" +
            " join gs_depot_loc DPL on DPL.f_id=GLC.glc_depot_loc_id" +
            " where DPL.dpl_depot_id=DIV.div_depot_id" +
            " and glc_goods_id=div_goods_id)" +
            "");
    ArrayList<UnlocatedItem> list = new ArrayList<>();
    try {
      while (qr.next()) {
        Long goodsId = (Long) qr.getObject(0);
        Long depotId = (Long) qr.getObject(1);
        int quantity = qr.getInt(2);
        Depot depot = session.getRecord(depotId);
        list.add(new UnlocatedItem(depot, goodsId, quantity));
      }
    } finally {
      qr.close();
    }
    this.rows = list.toArray(new UnlocatedItem[0]);

    // 倉庫番号でソートしておく
    Arrays.sort(rows, new Comparator<UnlocatedItem>() {
      @Override
      public int compare(UnlocatedItem row1, UnlocatedItem row2) {
        // Sorts by ascending depot number. Arrays.sort on objects is stable, so rows of one depot
        // keep their query order.
        return row1.depot.dpt_number - row2.depot.dpt_number;
      }
    });

  }

  /**
   * Iterates rows directly, so getRowCount or getRow must have loaded them first; write has the
   * same requirement.
   */
  public int countLocated() {
    int result = 0;
    for (UnlocatedItem slot : rows)
      if (slot.location != null) result++;
    return result;
  }

  public void write() {
    for (UnlocatedItem slot : rows) {
      slot.write();
    }
  }

}
