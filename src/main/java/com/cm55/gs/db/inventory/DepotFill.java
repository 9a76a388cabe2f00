/*
 * Holds, for each depot and goods pair, whether the goods is displayed there and the two
 * quantities that drive refilling. It also works out how much to refill from a current stock
 * count. The nested store reads and writes these rows: it deletes or copies every row of one
 * goods, builds a goods-keyed map for one depot, and lists a goods' rows in depot-number order.
 * Records reach their related goods and depot rows through the session that loaded them.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デポ別商品表示REC。
 * <p>
 * ある商品が、あるデポに置かれるかをここで保持する。
 * 表示するとされた場合、在庫数が補充点を切ったとき、適正展示数まで補充される。
 */
@TableMapping(tableName = "gs_depot_fill"
    , keyClass = DepotFill.DepotFillStore.class
    , sequenceName = "dfl"
)
public class DepotFill extends Record {

  /**
   * Used only for trace output in deleteForGoods and findGoodsMap.
   */
  private static final Log log = LogFactory.getLog(DepotFill.class);

  @Column(refClass = Depot.class, description="\u30c7\u30dd\uff29\uff24")
  public Long dfl_depot_id;

  @Column(refClass = Goods.class, description="\u5546\u54c1\uff29\uff24")
  public Long dfl_goods_id;

  @Column(description="\u9673\u5217\u3059\u308b")
  public boolean dfl_display = true;

  @Column(description="\u88dc\u5145\u70b9\u3002\u3053\u306e\u6570\u91cf\u3092\u5207\u3063\u305f\u3089\u88dc\u5145\u3092\u884c\u3046", type=Integer.class)
  public GsQuantity dfl_min_qty = GsQuantity.ZERO;

  @Column(description="\u9069\u6b63\u5c55\u793a\u6570\u3002\u3053\u306e\u6570\u91cf\u307e\u3067\u88dc\u5145\u3092\u884c\u3046", type=Integer.class)
  public GsQuantity dfl_show_qty = GsQuantity.ZERO;

  /**
   * Looks up the goods row for dfl_goods_id through this record's session.
   */
  public Goods getGoods() {
    Goods.GoodsStore store = getSession().getStore(Goods.class);
    return store.findRecord(dfl_goods_id);
  }

  /**
   * Returns zero when the goods is not displayed or stock is above the refill point; otherwise it
   * returns the shortfall up to dfl_show_qty. underAction only moves the boundary: with min 5 and
   * show 10, stock 5 gives 10-5=5 when underAction is false but zero when it is true, while stock
   * 3 gives 7 either way.
   */
  public GsQuantity getReplenishQty(GsQuantity inventoryQty, boolean underAction) {
    if (!dfl_display) return GsQuantity.ZERO;
    if (underAction) {
      if (inventoryQty.compareTo(dfl_min_qty) >= 0) return GsQuantity.ZERO;
    } else {
      if (inventoryQty.compareTo(dfl_min_qty) > 0) return GsQuantity.ZERO;
    }
    return dfl_show_qty.subtract(inventoryQty);
  }

  public Depot getDepot() {
    Depot.DepotStore store = getSession().getStore(Depot.class);
    return store.findRecord(dfl_depot_id);
  }

  /** ストア */
  public static class DepotFillStore extends RecordStore<DepotFill> {

    public DepotFillStore(Session session, EntityMapping mapping) { super(session, mapping); }

    /** 商品を削除する */
    public void deleteForGoods(Object operator, Long goodsId) {
      if (log.isTraceEnabled()) log.trace("deleteForGoods " + goodsId);
      // Matching rows are deleted one at a time through deleteRecord, each with the caller's
      // operator.
      for (var rec: getRecordsWhere(null, "dfl_goods_id=" + goodsId)) {
        if (log.isTraceEnabled()) log.trace("f_id:" + rec.f_id);
        rec.deleteRecord(operator);
      }
    }

    /** 商品を複製する */
    public void copyGoods(Long srcGoodsId, Long dstGoodsId) {
      // The destination's rows are cleared first, so a repeated copy replaces its depot settings
      // instead of adding to them.
      for (var dstRec: getRecordsWhere(null, "dfl_goods_id=" + dstGoodsId)) dstRec.deleteRecord(null);
      // Each source row becomes a new row for dstGoodsId with the same depot, display flag and
      // quantities.
      for (var srcRec: getRecordsWhere(null, "dfl_goods_id=" + srcGoodsId))  {
        var dstRec = newRecord();
        dstRec.dfl_depot_id = srcRec.dfl_depot_id;
        dstRec.dfl_goods_id = dstGoodsId;
        dstRec.dfl_display = srcRec.dfl_display;
        dstRec.dfl_min_qty = srcRec.dfl_min_qty;
        dstRec.dfl_show_qty = srcRec.dfl_show_qty;
        dstRec.write(null);
      }
    }

    /** デポの指定商品の陳列データの商品IDをキーとするマップを返す。 */
    public Map<Long, DepotFill> findGoodsMap(Long depotId, Long[] goodsIds) {
      // Record ids are gathered by a raw query first, then the full records are loaded by those
      // ids in a single getRecordsByIds call.
      var ids = new ArrayList<Long>(goodsIds.length);

      session.queryForEach(null, "select f_id from gs_depot_fill where "
          + "dfl_depot_id=" + depotId + " and dfl_goods_id in ([)", new Object[] {goodsIds}, new QueryResult.ResultHandler() {
        @Override public void handle(QueryResult qr) {
          var id = (Long)qr.getObject(0);
          ids.add(id);
        }
      });

      var recs = getRecordsByIds(null, ids);
      if (log.isTraceEnabled()) log.trace("getGoodsMap " + depotId + ", recs:" + recs.length);
      var map = new HashMap<Long, DepotFill>(recs.length);
      // Goods ids with no row in this depot are absent from the map, so a lookup for them returns
      // null.
      for (DepotFill rec: recs) map.put(rec.dfl_goods_id, rec);
      return map;
    }

    public DepotFill findByDepotAndGoods(Long depotId, Long goodsId) {
      return getRecordWhere("dfl_depot_id=" + depotId + " and dfl_goods_id=" + goodsId);
    }

    /** 指定商品について、すべてのデポを取得しデポ番号順に並べる */
    public DepotFill[] findByGoods(Long goodsId) {
      // The left outer join is used only to sort the goods' fill rows by depot number.
      return queryRecords(null, "select F.f_id from gs_depot_fill F "
          + " left outer join gs_depot D on D.f_id=F.dfl_depot_id"
          + " where F.dfl_goods_id=" + goodsId
          + " order by D.dpt_number"
      );
    }

  }

}
