/*
 * Maps one returned-goods line, which points at a customer trade and at the traded goods line
 * being returned, with a returned and a canceled quantity. The store totals returns per goods ID
 * over a date range, either as quantity or as real price times quantity, and keeps only groups
 * whose total passes a range filter. The store set joins each return to its trade goods line and
 * that line's goods, and can be narrowed to one trade.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.storeset.JoinStore;
import com.cm55.gs.orm.storeset.JoinedStores;
import com.cm55.gs.orm.storeset.ParentStore;
import com.cm55.gs.orm.storeset.StoreSet;
import com.cm55.gs.orm.storeset.main.MainStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 返品商品レコード。
 */
@TableMapping(tableName="gs_cust_return_goods", description="返品情報", keyClass=ReturnGoods.ReturnGoodsStore.class,sequenceName="crg")
public class ReturnGoods extends Record {

  private static final Log log = LogFactory.getLog(ReturnGoods.class);

  /** 顧客取引ID */
  @Column(references=CustomerTrade.class, description="顧客取引ID")
  public Long crg_cust_trade_id;

  /** 返品対象顧客取引商品ID */
  @Column(references=CustomerTradeGoods.class,description="返品対象顧客取引商品ID")
  public Long crg_cust_trade_goods_id;

  /** 返品数量 */
  @Column(description="返品数量", type=Double.class)
  public GsQuantity crg_quantity;

  /** 返品数量のうちのキャンセル分 */
  @Column(description="返品数量のうちのキャンセル分", type=Double.class)
  public GsQuantity crg_canceled;

  /**
   * Resolves the traded goods line through the session; getGoodsName builds on this to give that
   * line's display name.
   */
  public CustomerTradeGoods getTradeGoods() {return getSession().findById(crg_cust_trade_goods_id);}

  public String getGoodsName() {return getTradeGoods().getGoodsDisplayName();}

  public static class ReturnGoodsStore extends RecordStore<ReturnGoods> {
    public ReturnGoodsStore(Session session, EntityMapping entityType) {
      super(session, entityType);
    }

    /** 指定期間に返品された商品の個数を返す */
    public Map<Long, GsQuantity> countReturnQuantity(DateSpan dateSpan, IntSpan qtySpan) {
      // dateSpan.toWhere adds its bound values to params and returns a fragment with placeholders,
      // while qtySpan.toWhere takes no list, so any bounds it applies are inside the returned
      // text.
      ArrayList<Object> params = new ArrayList<Object>();
      final String whereDate = dateSpan.toWhere(params);
      final String whereQty = qtySpan.toWhere();
      // The guard avoids building the trace strings when trace logging is off.
      if (log.isTraceEnabled()) {
        log.trace("countReturnQuantityByDateSpan "+dateSpan+", "+qtySpan);
        log.trace("whereDate:"+whereDate+", whereQty:"+whereQty);
      }

      // Only trades with ctd_return_trade_id set and ctd_valid=1 are counted, dated by the trade's
      // trace date. Rows are grouped by goods ID, and HAVING applies the quantity range to each
      // group total. Returns of 2 and 3 for goods 7 give one row, 7 -> 5. Both fragments are
      // appended right after a column name, so each must begin with an operator.
      final QueryResult qr = session.query(
        "select TG.ctg_goods_id,sum(RG.crg_quantity) from gs_cust_return_goods RG "+
        "left outer join gs_cust_trade_goods TG on TG.f_id=RG.crg_cust_trade_goods_id "+
        "left outer join gs_cust_trade CT on CT.f_id=RG.crg_cust_trade_id "+
        "left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id "+
        "where CT.ctd_return_trade_id is not null and CT.ctd_valid=1 and TR.trc_date "+whereDate+
        " group by TG.ctg_goods_id having sum(RG.crg_quantity) "+whereQty,
        params.toArray()
      );
      // GROUP BY yields each goods ID once, so put never overwrites an earlier entry.
      Map<Long, GsQuantity> result = new HashMap<Long, GsQuantity>();
      try {
        while (qr.next()) {
          // The cast expects the driver to return the goods ID column as a Long.
          final Long id = (Long) qr.getObject(0);
          final GsQuantity qty = new GsQuantity(qr.getDouble(1));
          result.put(id, qty);
        }
        return result;
      } finally {
        // Closing in finally releases the result even when reading a row throws.
        qr.close();
      }
    }

    /** 指定期間に返品された商品の価格（個数×単価）を返す */
    public Map<Long, GsPrice> countReturnPrice(DateSpan dateSpan, IntSpan priceSpan) {
      if (log.isTraceEnabled()) log.trace("countReturnPriceByDateSpan "+dateSpan+", "+priceSpan);

      ArrayList<Object> params = new ArrayList<Object>();
      final String whereDate = dateSpan.toWhere(params);
      final String wherePrice = priceSpan.toWhere();

      // The total is unit real price times returned quantity, summed per goods ID; e.g. 2 returned
      // at 300 plus 1 at 500 gives 1100, and the price range is tested against that total in
      // HAVING.
      final QueryResult qr = session.query(
        "select TG.ctg_goods_id,sum(TG.ctg_real_price * RG.crg_quantity) from gs_cust_return_goods RG "+
        "left outer join gs_cust_trade_goods TG on TG.f_id=RG.crg_cust_trade_goods_id "+
        "left outer join gs_cust_trade CT on CT.f_id=RG.crg_cust_trade_id "+
        "left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id "+
        "where CT.ctd_return_trade_id is not null and CT.ctd_valid=1 and TR.trc_date "+whereDate+
        " group by TG.ctg_goods_id having sum(TG.ctg_real_price * RG.crg_quantity) "+wherePrice,
        params.toArray()
      );
      Map<Long, GsPrice> result = new HashMap<>();
      try {
        while (qr.next()) {
          final Long id = (Long) qr.getObject(0);
          final GsPrice qty = new GsPrice(qr.getDouble(1));
          result.put(id, qty);
        }
        return result;
      } finally {
        qr.close();
      }
    }
  }

  /** 返品レコードストアセット */
  public static class ReturnGoodsStoreSet extends StoreSet<ReturnGoods> {

    /**
     * Both join stores are public so callers can read joined columns from the trade goods line and
     * its goods.
     */
    public JoinStore<CustomerTradeGoods>tradeGoodsStore;
    public JoinStore<Goods>goodsStore;

    public ReturnGoodsStoreSet(Session session) {
      super(session, ReturnGoods.class);
      // Each JoinStore is given the store it joins from, so goods are reached through the trade
      // goods line, which is joined from the main store of returns.
      joinedStores = new JoinedStores(session,
        mainStore = new MainStore<>(ReturnGoods.class),
        tradeGoodsStore = new JoinStore<CustomerTradeGoods>(CustomerTradeGoods.class, (ParentStore) mainStore),
        goodsStore = new JoinStore<Goods>(Goods.class, tradeGoodsStore)
      );
    }

    public void filterByTradeId(Long trade_id) {
      // A null trade ID clears the set instead of building SQL with "null"; otherwise the set
      // selects the returns of that trade.
      if (trade_id == null) {this.clear();return;}
      setSql(
        "select f_id from gs_cust_return_goods where crg_cust_trade_id="+trade_id
      );
    }
  }
}
