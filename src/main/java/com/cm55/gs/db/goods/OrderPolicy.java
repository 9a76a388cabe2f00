/*
 * Holds each goods item's reorder settings in gs_goods_order_policy, keyed by goods ID: an order
 * point, an adequate stock level and an order unit, defaulting to 0, 0 and 1. getSuggestedOrder
 * turns an available stock figure into a suggested order quantity from these three values.
 * OrderPolicyStore finds policies one at a time or for an array of goods IDs, creates a default
 * policy on demand, copies the settings between goods and deletes them by goods.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Record;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * オーダーポリシー
 */
@TableMapping(
    tableName = "gs_goods_order_policy",
    keyClass = OrderPolicy.OrderPolicyStore.class,
    primaryKeys={"0:gop_goods_id"},
    sequenceName="gop"
  )
public class OrderPolicy extends Record {

  private static final Log log = LogFactory.getLog(OrderPolicy.class);

  /** 商品ID */
  @Column(referenceClass=Goods.class, description="商品ID")
  public Long gop_goods_id;

  /** 発注点 */
  @Column(type=Integer.class, description="発注点")
  public GsQuantity gop_order_point = GsQuantity.ZERO;
  
  /** 適正在庫数 */
  @Column(type = Integer.class, description="適正在庫数")
  public GsQuantity gop_adequate_stock = GsQuantity.ZERO;
  
  /** 発注単位 */
  @Column(type=Integer.class, description="発注単位")
  public GsQuantity gop_order_unit = GsQuantity.ONE;

  /** 当該商品を取得する。 */
  public Goods getGoods() {
    return (Goods)getSession().getRecord(gop_goods_id);
  }
  
  /**
   * 実質在庫数を与えて、推奨発注数を求める。
   * @param validQuantity 有効在庫数
   * @param underAction アクション中。発注しても商品が来ていない。
   * @return 推奨発注数
   */
  public GsQuantity getSuggestedOrder(final GsQuantity validQuantity, boolean underAction) {

    // The order point is tested first. With order point 10 and available stock 10, a pending order
    // returns zero, because stock must fall strictly below the point. The normal case goes on,
    // because stock equal to the point already qualifies.
    if (log.isTraceEnabled()) {
      log.trace("getSuggestedOrder "+validQuantity+", "+underAction);
      log.trace(" rec:"+gop_order_point+","+gop_adequate_stock+","+gop_order_unit);
    }
    
    // 点条件：有効在庫数が発注点に達しているか
    if (underAction) {

      // 在庫不足の場合は、有効在庫数が発注点末満にならないかぎり。再発注は行われない
      if (validQuantity.compareTo(gop_order_point) >= 0) return GsQuantity.ZERO;
      
    } else {

      // 在庫が正常なときは、有効在庫数が発注点以下にならないかぎり発注しない
      if (validQuantity.compareTo(gop_order_point) > 0) return GsQuantity.ZERO;
    }

    // 有効在庫数から適正在庫数までの差を見て、0以下ならば発注しない
    GsQuantity orderQuantity = gop_adequate_stock.subtract(validQuantity);
    if (log.isTraceEnabled()) log.trace(" orderQuantity "+orderQuantity);
    // The shortfall is adequate stock minus available stock. Adequate 30 and stock 10 give 20, and
    // stock at or above the adequate level gives zero.
    if (orderQuantity.isNotPositive())return GsQuantity.ZERO;

    // 発注単位が1以下ならばそのまま
    if (gop_order_unit.compareTo(GsQuantity.ONE) <= 0) {
      // An order unit of 1 or less returns the shortfall unrounded.
      return orderQuantity;
    }

    // 発注単位に基づきまるめる
    int units = orderQuantity.add(gop_order_unit).subtract(GsQuantity.ONE).divide(gop_order_unit).intValue();
    GsQuantity result = gop_order_unit.multiply(units);
    if (log.isTraceEnabled()) log.trace(" result "+result);
    return result;
  }

  
  @Override
  public String toString() {
    return "goods:"+gop_goods_id+", order_point:"+gop_order_point+", adequate_stock:"+gop_adequate_stock+", order_unit:"+gop_order_unit;
  }
  public static class OrderPolicyStore extends RecordStore<OrderPolicy> {
    public OrderPolicyStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 商品IDに基づき削除する。 */
    public void deleteByGoods(Object sender, Long goodsId) {
      // Deletes every policy row for the goods and passes sender on to each deletion.
      for (OrderPolicy rec:getRecordsWhere(null, "gop_goods_id="+goodsId)) {
        rec.deleteRecord(sender);
      }
    }

    /**
     * 商品IDの配列に対応するOrderPolicyを一括して取得する。
     */
    public OrderPolicy[] findByGoodsIds(Long[] goodsIds) {
      final Map<Long, OrderPolicy> map = new HashMap<Long, OrderPolicy>();
      // The goods ID array is the single parameter for the ([) placeholder. Rows are collected by
      // goods ID, so when two rows share a goods ID, the one read later replaces the earlier one.
      session.query(null, "select * from gs_goods_order_policy where gop_goods_id in ([)",
          new Object[] {goodsIds}, new QueryResult.ResultHandler() {
            @Override
            public void handle(QueryResult qr) {
              OrderPolicy rec = readRecord(qr);
              map.put(rec.gop_goods_id, rec);
            }
          });
      // The result is aligned with the input: result[i] is the policy for goodsIds[i], or null
      // when that goods has none. A repeated ID gets the same record twice.
      OrderPolicy[] result = new OrderPolicy[goodsIds.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = map.get(goodsIds[i]);
      }
      return result;
    }
    
    
    /** 商品に対応するOrderPolicyがあれば取得し、無ければnullを返す */
    public OrderPolicy findByGoods(Long goodsId) {
      return getRecordWhere("gop_goods_id="+goodsId);
    }
    
    /**
     * 商品に対応するOrderPolicyがあれば取得し、無ければそれを作成して返す。
     */
    public OrderPolicy findOrCreate(Long goodsId) {
      OrderPolicy rec = findByGoods(goodsId);
      if (rec != null) return rec;
      rec = newRecord();
      rec.gop_goods_id = goodsId;
      // Saved at once with the defaults 0, 0 and 1, so later lookups find this row.
      rec.write(null);
      return rec;
    }


    /** srcGoodsIdの発注ポリシーをdstGoodsIdにコピーする。 */
    public void copyPolicy(Long srcId, Long dstId) {
      OrderPolicy srcRec = getRecordWhere("gop_goods_id="+srcId);
      // When the source goods has no policy, nothing is done.
      if (srcRec == null) return;
      OrderPolicy dstRec = getRecordWhere("gop_goods_id="+dstId);
      // A missing destination policy is created here; then all three settings are overwritten from
      // the source and saved.
      if (dstRec == null) {
        dstRec = newRecord();        
        dstRec.gop_goods_id = dstId;
      }
      dstRec.gop_order_point = srcRec.gop_order_point;
      dstRec.gop_adequate_stock = srcRec.gop_adequate_stock;
      dstRec.gop_order_unit = srcRec.gop_order_unit;
      dstRec.write(null);
    }
  }
}
