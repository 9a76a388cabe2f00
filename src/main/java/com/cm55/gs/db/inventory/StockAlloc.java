/*
 * Stores stock allocations: a goods quantity held at a depot, and optionally at a location within
 * it, on behalf of either a customer trade goods line or a supplier return goods line. The store
 * inserts allocations for a trade line, either for its full quantity or for a given part. It also
 * shrinks allocations when stock is extracted or cancelled, deleting any that reach zero. Every
 * change is persisted at once through insert, write or deleteRecord. It can also sum allocated
 * quantities per goods ID.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 顧客取引商品あるいは仕入先返品商品についての在庫引き当て。
 */
@TableMapping(description = "顧客取引商品あるいは仕入先返品商品についての在庫引き当て。", tableName = "gs_stock_alloc", keyClass = StockAlloc.StockAllocStore.class, sequenceName = "sal")
public class StockAlloc extends Record {

  private static final Logger log = LogFactory2.getLogger(StockAlloc.class);

  /**
   * 顧客取引商品ID
   */
  @Column(refClass = CustomerTradeGoods.class, description = "顧客取引によって引当された場合の顧客取引商品ID", nullable = true)
  public Long sal_cust_trade_goods_id;

  /**
   * 仕入先返品商品ID
   */
  @Column(refClass = SuppOrderGoods.class, description = "返品申請によって引当された場合の発注（返品）伝票商品ID", nullable = true)
  public Long sal_supp_order_goods_id;

  /**
   * デポID
   */
  @Column(refClass = Depot.class, description = "引当を行うデポのID")
  public Long sal_depot_id;

  /**
   * デポ内ロケーションID
   */
  @Column(refClass = DepotLocation.class, description = "引当を行うデポロケーションのID、未指定でもよい", nullable = true)
  public Long sal_depot_loc_id;

  /**
   * 引当商品ID
   */
  @Column(refClass = Goods.class, description = "引当商品ID")
  public Long sal_goods_id;

  /**
   * 商品数量
   */
  @Column(description = "引当商品商品数量", type = Double.class)
  public GsQuantity sal_quantity;

  @Override
  public String toString() {
    // Looks up the depot and the goods on every call, so both sal_depot_id and sal_goods_id must
    // resolve; the goods appear as their code followed by their full name.
    return getDepot().dpt_name + "," + getGoods().gds_code + ":" + getGoods().getFullName() + "," + sal_quantity;
  }

  /**
   * @return 商品。
   */
  public Goods getGoods() {
    return (Goods) findById(sal_goods_id);
  }

  /**
   * @return デポ。
   */
  public Depot getDepot() {
    return (Depot) findById(sal_depot_id);
  }

  /**
   * @return デポロケーション。
   */
  public DepotLocation getDepotLocation() {
    return (DepotLocation) findById(sal_depot_loc_id);
  }

  /**
   * @return 顧客取引商品。nullの可能性がある。
   */
  public CustomerTradeGoods getCustTradeGoods() {
    // The reference is nullable; a null ID returns null without touching the store, and
    // getSuppOrderGoods follows the same rule.
    if (sal_cust_trade_goods_id == null) {
      return null;
    }
    CustomerTradeGoods.CustomerTradeGoodsStore store = getSession().getStore(CustomerTradeGoods.class);
    return store.findRecord(sal_cust_trade_goods_id);
  }

  /**
   * @return 発注（返品）商品。nullの可能性がある。
   */
  public SuppOrderGoods getSuppOrderGoods() {
    if (sal_supp_order_goods_id == null) {
      return null;
    }
    SuppOrderGoods.Store store = getSession().getStore(SuppOrderGoods.class);
    return store.findRecord(sal_supp_order_goods_id);
  }

  /**
   * @return ロケーションを表す文字列
   */
  public String describeLocation() {
    DepotLocation depotLoc = getDepotLocation();
    // A set location is more specific, so its code is used; otherwise the depot's own string
    // stands in.
    if (depotLoc != null) {
      return depotLoc.getCode();
    }
    return getDepot().toString();
  }

  /**
   * ストアクラス
   */
  public static class StockAllocStore extends RecordStore<StockAlloc> {

    public StockAllocStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * 商品ID
     */
    public StockAlloc[] findByGoodsId(Long goodsId) {
      return getRecordsWhere(null, "sal_goods_id=" + goodsId);
    }

    /**
     * Runs one grouped SUM over gs_stock_alloc and returns a map from goods ID to its total
     * allocated quantity. A null tracker is replaced with a fresh one, so done() can always be
     * called at the end.
     */
    public Map<Long, GsQuantity> sumQuantityByGoods(ProgressTracker progRoot, Set<Long> _goodsSet) {

      if (progRoot == null) {
        progRoot = new ProgressTracker();
      }

      Set<Long> goodsSet = null;
      {
        if (goodsSet != null) {

          Set<Long> all = session.queryIdSet("select sal_goods_id from gs_stock_alloc group by sal_goods_id");
          goodsSet.retainAll(all);

          if (goodsSet.size() == all.size()) {
            // 全部であるなら等しいので、すべて集計することにする。
            goodsSet = null;
          }
        }
      }

      Map<Long, GsQuantity> map = new HashMap<>();
      String sql = "select sal_goods_id,sum(sal_quantity) from gs_stock_alloc";
      Long[] goodsArray = null;
      if (goodsSet != null) {
        goodsArray = goodsSet.toArray(new Long[0]);
        sql += " where sal_goods_id in ([)";
      }
      sql += " group by sal_goods_id";

      // Each row holds the goods ID and then the summed quantity; grouping yields one row, and so
      // one map entry, per goods ID.
      session.query(progRoot, sql, new Object[]{goodsArray}, new QueryResult.ResultHandler() {
        public void handle(QueryResult qr) {
          Long goodsId = (Long) qr.getObject(0);
          GsQuantity quantity = new GsQuantity(qr.getDouble(1));
          map.put(goodsId, quantity);
        }
      });
      // Marks the tracker, which may be the one created above, as finished once the query returns.
      progRoot.done();
      return map;
    }

    /**
     * 顧客取引商品ID
     */
    public StockAlloc[] findByCustTradeGoodsId(Long custTradeGoodsId) {
      return getRecordsWhere(null, "sal_cust_trade_goods_id=" + custTradeGoodsId);
    }

    /**
     * 発注（返品）商品ID
     */
    public StockAlloc[] findBySuppOrderGoodsId(Long suppOrderGoodsId) {
      return getRecordsWhere(null, "sal_supp_order_goods_id=" + suppOrderGoodsId);
    }

    /**
     * 顧客取引商品についてデポを指定して在庫引き当てを行う
     */
    public StockAlloc createAlloc(CustomerTradeGoods tradeGoods, Long depot_id) {

      // 在庫を引き当てる。
      StockAlloc rec = newRecord();
      // Allocates the trade line's whole quantity at the given depot with no location; the record
      // is inserted before it is returned.
      rec.sal_cust_trade_goods_id = tradeGoods.f_id;
      rec.sal_depot_id = depot_id;
      rec.sal_goods_id = tradeGoods.ctg_goods_id;
      rec.sal_quantity = tradeGoods.ctg_quantity;
      rec.insert(null);
      return rec;
    }

    /**
     * Draws the requested quantity from the trade line's allocations in the order they are
     * returned, taking min(remaining, allocation) from each. For example, with a request of 5 and
     * allocations of 3 and 4, the first gives 3 and is deleted, and the second gives 2 and is
     * written back holding 2. The result has one extraction per allocation visited, with its depot
     * and location.
     */
    public StockExtraction[] extractAllocs(Long trace_id, Long tradeGoodsId, GsQuantity quantity) {

      if (log.isTraceEnabled()) log.trace("extractStockAlloc " + quantity);
      StockAlloc[] allocs = getRecordsWhere(null, "sal_cust_trade_goods_id=" + tradeGoodsId);
      ArrayList<StockExtraction> extList = new ArrayList<>();
      for (StockAlloc alloc : allocs) {

        if (log.isTraceEnabled()) log.trace(" alloc " + alloc);

        GsQuantity subQuantity = quantity.min(alloc.sal_quantity);
        alloc.sal_quantity = alloc.sal_quantity.subtract(subQuantity);
        // An allocation drained to zero is removed; otherwise its reduced quantity is saved.
        if (alloc.sal_quantity.isZero()) {
          alloc.deleteRecord(null);
        } else {
          alloc.write(null);
        }
        quantity = quantity.subtract(subQuantity);

        // An extraction is added for every allocation visited, so once the request is used up,
        // later entries carry a zero quantity.
        StockExtraction exatraction = new StockExtraction();
        exatraction.depotId = alloc.sal_depot_id;
        exatraction.depotLocId = alloc.sal_depot_loc_id;
        exatraction.quantity = subQuantity;
        extList.add(exatraction);
      }
      if (log.isTraceEnabled()) log.trace("quantity? " + quantity);

      // When assertions are enabled, this fails if the allocations did not cover the requested
      // quantity.
      assert(quantity.isZero());
      return extList.toArray(new StockExtraction[0]);
    }

    public void allocate(long trace_id, Long tradeGoodsId, GsQuantity quantity, Long depotId, Long depotLocId) {
      CustomerTradeGoods tradeGoods = (CustomerTradeGoods) session.getRecordById(tradeGoodsId);

      // Precondition: 0 < quantity <= the trade line's ctg_quantity, checked only when assertions
      // are enabled.
      assert(quantity.isPositive() && quantity.compareTo(tradeGoods.ctg_quantity) <= 0);

      StockAlloc rec = newRecord();
      rec.sal_cust_trade_goods_id = tradeGoods.f_id;
      rec.sal_depot_id = depotId;
      rec.sal_depot_loc_id = depotLocId;
      rec.sal_goods_id = tradeGoods.ctg_goods_id;
      rec.sal_quantity = quantity;
      rec.insert(null);
    }

    /**
     * 顧客取引商品についてのキャンセル分を処理する。<br>
     * 
     * 対応するアロケーションを減少させ、アロケーションが0になった場合にはレコードを削除する。
     * 
     */
    public void cancelQuantity(Long tradeGoodsId, GsQuantity cancel) {
      // Only one allocation is read for the trade line, and the cancel must be positive and no
      // more than its quantity. For example, 5 allocated minus 2 cancelled writes 3, while 5 minus
      // 5 deletes the row.
      StockAlloc rec = getRecordWhere("sal_cust_trade_goods_id=" + tradeGoodsId);
      assert(rec != null);
      assert(GsQuantity.ZERO.compareTo(cancel) < 0 && cancel.compareTo(rec.sal_quantity) <= 0);
      rec.sal_quantity = rec.sal_quantity.subtract(cancel);
      if (rec.sal_quantity.isZero()) rec.deleteRecord(null);
      else rec.write(null);
    }
  }

  // 在庫引き当て分を抽出する。
  public static class StockExtraction {
    /**
     * The amount taken from one allocation, plus the depot and the optional location it came from.
     */
    public GsQuantity quantity;
    public Long depotId;
    public Long depotLocId;

  }
}
