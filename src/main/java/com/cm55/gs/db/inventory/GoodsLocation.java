/*
 * Links goods to locations inside a depot, one row per location and goods pair, and lets callers
 * copy, create, delete and list those links. Lists come back sorted: by depot number then location
 * number for one goods, or by location number within one depot. Sorting calls getDepotLoc, and for
 * goods-wide lists also getDepot, which load the related rows through the record's session during
 * each comparison.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

/**
 * 商品ごとのデポ内ロケーションテーブル。
 */
@TableMapping(tableName = "gs_goods_loc"
    , keyClass = GoodsLocation.GoodsLocationStore.class
    , primaryKeys = "0:glc_depot_loc_id,glc_goods_id"
    , sequenceName = "glc"
)
public class GoodsLocation extends Record {

  @Column(refClass = DepotLocation.class, description="\u30c7\u30dd\u30ed\u30b1")
  public Long glc_depot_loc_id;

  @Column(refClass = Goods.class, description="\u5546\u54c1")
  public Long glc_goods_id;

  /**
   * Loads the DepotLocation row for glc_depot_loc_id through this record's session.
   */
  public DepotLocation getDepotLoc() {
    DepotLocation.DepotLocationFactory store = getSession().getStore(DepotLocation.class);
    return store.findRecord(glc_depot_loc_id);
  }

  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(glc_goods_id);
  }

  /** ストア */
  public static class GoodsLocationStore extends RecordStore<GoodsLocation> {
    public GoodsLocationStore(Session session, EntityMapping mapping) { super(session, mapping); }

    /** 商品のロケーションを複製する */
    public void copyGoods(Long srcGoodsId, Long dstGoodsId) {
      // Destination rows are removed before copying, so afterwards the destination has exactly the
      // source's locations.
      for (var dstRec: getRecordsWhere(null, "glc_goods_id=" + dstGoodsId)) dstRec.deleteRecord(null);
      for (var srcRec: getRecordsWhere(null, "glc_goods_id=" + srcGoodsId))  {
        var dstRec = newRecord();
        dstRec.glc_depot_loc_id = srcRec.glc_depot_loc_id;
        dstRec.glc_goods_id = dstGoodsId;
        dstRec.write(null);
      }
    }

    public GoodsLocation[] findByDepotLocs(Set<Long> ids) {
      var recIds = new ArrayList<Long>();
      // The set is turned into an array for the query, and the matched record ids are then loaded
      // in one getRecordsByIds call.
      session.queryForEach(null, "select f_id from gs_goods_loc where glc_depot_loc_id in ([)",
          new Object[] { ids.toArray(new Long[0]) }, new QueryResult.ResultHandler() {
        @Override public void handle(QueryResult qr) {
          var id = (Long)qr.getObject(0);
          recIds.add(id);
        }
      });
      return getRecordsByIds(null, recIds);
    }

    /** 指定商品のある場所レコード情報を取得する。 */
    public GoodsLocation[] findSortedByGoods(Long goodsId) {

      var locs =  getRecordsWhere(null, "glc_goods_id=" + goodsId);
      Arrays.sort(locs, new Comparator<GoodsLocation>() {
        @Override public int compare(GoodsLocation a, GoodsLocation b) {
          var aLoc = a.getDepotLoc();
          var bLoc = b.getDepotLoc();
          var aDepot = aLoc.getDepot();
          var bDepot = bLoc.getDepot();
          int r;
          // Depot number decides first, and only locations in the same depot are compared by their
          // own number: depot 1 location 9 sorts before depot 2 location 1.
          r = aDepot.dpt_number - bDepot.dpt_number;
          if (r != 0) return r;
          return aLoc.dpl_number - bLoc.dpl_number;
        }
      });
      return locs;
    }

    /** 商品のある場所レコード情報を取得する。存在しない場合は作成する。 */
    public GoodsLocation findOrCreate(Long locId, Long goodsId) {
      // Looks the pair up first and inserts only when it is missing, so repeated calls return the
      // stored row instead of adding duplicates.
      GoodsLocation rec = findByLocAndGoods(locId, goodsId);
      if (rec == null) {
        rec = newRecord();
        rec.glc_depot_loc_id = locId;
        rec.glc_goods_id = goodsId;
        rec.insert(null);
      }
      return rec;
    }

    /** 商品のある場所レコード情報を取得する。 */
    public GoodsLocation findByLocAndGoods(Long locId, Long goodsId) {
      return getRecordWhere("glc_depot_loc_id=" + locId + " and glc_goods_id=" + goodsId);
    }

    /** デポ内の指定商品のある場所レコードを取得する */
    public GoodsLocation[] findSortedByDepot(Long depotId, Long goodsId) {
      // The depot filter goes through the join to the location's dpl_depot_id, because the link
      // row holds only the location id.
      GoodsLocation[] recs = queryRecords(null, "select L.f_id from gs_goods_loc L"
          + " left outer join gs_depot_loc D on D.f_id=L.glc_depot_loc_id"
          + " where D.dpl_depot_id=" + depotId + " and L.glc_goods_id=" + goodsId);
      //number昇順でソートする
      Arrays.sort(recs, new Comparator<GoodsLocation>() {
        public int compare(GoodsLocation a, GoodsLocation b) {
          return a.getDepotLoc().dpl_number - b.getDepotLoc().dpl_number;
        }
      });
      return recs;
    }

    /** 指定商品に対し、商品のある場所レコード情報をすべて削除する。 */
    public void deleteForGoods(Object operator, Long goodsId) {
      // Each row is deleted separately with the caller's operator.
      for (GoodsLocation rec: getRecordsWhere(null, "glc_goods_id=" + goodsId)) {
        rec.deleteRecord(operator);
      }
    }
  }

}
