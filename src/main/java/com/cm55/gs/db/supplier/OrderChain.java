/*
 * Links a customer's trade goods line to the supplier order placed for it, keeping the goods,
 * quantity, state and the incoming record that filled it. The nested store runs filtered lookups
 * and SUM queries keyed on goods id and state ordinal. It also reduces or deletes a chain's
 * quantity and resolves customer trade goods from a supplier order line. The cache definition
 * reads an already cached array of supplier orders and builds, in the same index order, the chains
 * joined to each order through supplier order goods. deliver() splits a chain when only part of it
 * arrives, marks it delivered and hands the arrived quantity to the customer trade goods.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.cache.CacheDef;
import com.cm55.gs.orm.cache.DataCache;
import com.cm55.gs.orm.cache.TableDef;
import com.cm55.util.ArrayConverter;
import com.cm55.util.ArrayUtil;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 納入先からの注文と、それに対応する仕入先への注文との対応付け。
 */
@TableMapping(
  tableName="gs_cust_order_chain",
  keyClass=OrderChain.OrderChainDao.class,
  sequenceName="coc"
)
public class OrderChain extends Record {
	
  /**
   * States are stored by ordinal in coc_order_state, so reordering or inserting constants changes
   * the meaning of stored rows; desc is the display label.
   */
  public enum OrderChainState {
    INVALID("無効"),
    NOTYET("未注文"),
    ORDERED("注文済"),
    DELIVERED("納品済");
    
    public final String desc;
    OrderChainState(String desc) {
      this.desc = desc;
    }
  }
  
  private static final Log log = LogFactory.getLog(OrderChain.class);
  
  @Column(comment="注文の原因となった取引商品ID", ref = CustomerTradeGoods.class)
  public Long coc_cust_trade_goods_id;
  
  @Column(comment="仕入先への注文レコード、レコードが無い場合はnull", ref = SuppOrderGoods.class, nullable=true)
  public Long coc_supp_order_goods_id;
  
  @Column(comment="注文商品", ref = Goods.class)
  public Long coc_goods_id;
  
  @Column(comment="商品数", type=Double.class)
  public GsQuantity coc_quantity;
  
  @Column(comment="注文状態")
  public int coc_order_state;
  
  @Column(comment="納品された場合の納品レコード", ref=SupplierIncoming.class, nullable=true)
  public Long coc_incoming_id;

  public OrderChainState getOrderState() {
    // Indexes values() by the stored ordinal; a value outside 0..3 throws
    // ArrayIndexOutOfBoundsException.
    return OrderChainState.values()[coc_order_state];
  }

  public void setState(OrderChainState state) {
    coc_order_state = state.ordinal();
  }
    
  public Goods getGoods() {
    return (Goods) findById(coc_goods_id);
  }
  
  public CustomerTradeGoods getCustTradeGoods() {
    return (CustomerTradeGoods) findById(coc_cust_trade_goods_id);
  }
  
  public SuppOrderGoods getSuppOrderGoods() {
    // coc_supp_order_goods_id may be null while no supplier order has been placed for this chain.
    return (SuppOrderGoods) findById(coc_supp_order_goods_id);
  }
  
  
  static public class OrderChainDao extends RecordStore<OrderChain> {
    public OrderChainDao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @SuppressWarnings("unchecked")
    public OrderChain[] findOrderedByGoods(Long goods_id) {
      // The state is compared by ordinal, so with ORDERED at index 2 the clause reads
      // coc_order_state=2.
      OrderChain [] recs = getRecordsWhere(null,
        "coc_goods_id="+goods_id+" and coc_order_state="+OrderChainState.ORDERED.ordinal());
      return recs;
    }
    
    /**
     * 指定した顧客取引商品IDに対応するOrderChainを見つける
     */
    @SuppressWarnings("unchecked")
    public ArrayList<OrderChain> findByCustTradeGoodsAndGoods(Long cust_trade_goods_id, Long goods_id) {
      // Returns chains in any state for this trade goods line and goods, copied into a mutable
      // list.
      OrderChain [] recs = getRecordsWhere(null, "coc_cust_trade_goods_id="+cust_trade_goods_id+" and coc_goods_id="+goods_id);
      ArrayList<OrderChain> result = new ArrayList<OrderChain>();
      for(OrderChain rec: recs) result.add(rec);
      return result;
    }
    
    public GsQuantity sumOrderedQuantity(Long goods_id) {
      // Sums the quantities of one goods' chains that have been ordered from the supplier but not
      // yet delivered.
      String sql =
        "select sum(coc_quantity) from gs_cust_order_chain where "+
        "coc_goods_id="+goods_id+" and coc_order_state="+OrderChainState.ORDERED.ordinal();
      QueryResult qr = session.executeQuery(sql);
      try {
        // An aggregate without GROUP BY yields one row, so next() is called once unchecked; SUM
        // over no matching rows is SQL NULL and maps to ZERO.
        qr.next();
        Number n = (Number)qr.getObject(0);
        if (n == null) return GsQuantity.ZERO;
        // intValue() drops any fractional part of the sum, e.g. 2.5 becomes 2.
        return new GsQuantity(n.intValue());
      } finally {
        qr.close();
      }
    }
    
    public Map<Long,GsQuantity> sumOrderedQuantities(Set<Long> goodsSet) {
      Map<Long, GsQuantity> map = new HashMap<Long, GsQuantity>();
      
      String sql =
          "select coc_goods_id,sum(coc_quantity) from gs_cust_order_chain where "+
          "coc_order_state="+OrderChainState.ORDERED.ordinal();
      // p stays null when goodsSet is null, which leaves out the IN clause so every goods with
      // ORDERED chains is summed.
      Long [] p = null;
      if (goodsSet != null) {
        p = goodsSet.toArray(new Long[0]);
        // The [ marker pairs with the id array passed as the single query parameter.
        sql += " and coc_goods_id in ([)";
      }
      sql += " group by coc_goods_id";
      
      // Only goods with at least one ORDERED chain become keys, so callers must treat a missing
      // key as zero.
      session.queryEach(null, sql, new Object[]{p}, new QueryResult.ResultHandler() {
        @Override
        public void handle(QueryResult qr) {
          Long goods_id = (Long)qr.getObject(0);
          Number value = (Number)qr.getObject(1);
          map.put(goods_id, new GsQuantity(value.intValue()));
        }
      });
      return map;
    }
    
    /**
     * OrderChainStateがNOTYETである、各商品ごと、キャンセルを除いた全てのレコード中の数量を求める。
     */
    public Map<Long, Integer> sumNotYetQuantities(boolean consumerDirect) {
      // Sums NOTYET chains per goods where coc_reservation is 0 and coc_consumer_direct matches
      // the flag (1 or 0); goods without such rows are absent from the map.
      QueryResult qr = session.executeQuery(
        "select coc_goods_id,sum(coc_quantity) from gs_cust_order_chain "+
            " where coc_reservation=0 and coc_order_state="+OrderChainState.NOTYET.ordinal()+
            " and coc_consumer_direct="+(consumerDirect ? 1 : 0) +
            " group by coc_goods_id");
      Map<Long, Integer> map = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          Number n = qr.getInt(1);
          map.put(goodsId, n.intValue());
        }
      } finally {
        qr.close();
      }
      return map;
    }
    
    @SuppressWarnings("unchecked")
    public OrderChain[] findNotYetByGoods(Long goods_id) {
      // Same filter as sumNotYetQuantities without the consumer-direct condition, returning the
      // records instead of a sum.
      return getRecordsWhere(null,
        "coc_reservation=0 and coc_order_state="+OrderChainState.NOTYET.ordinal()+
        " and coc_goods_id="+goods_id);
    }
    
    
    /**
     * 引数で渡された顧客取引商品IDに関連づくOrderChainの発注数を、
     * 引数のquantityだけ減らす。0になるレコードは削除される。
     * 指定されるquantityは現在の発注数を越えないこと。
     */
    public void reduceQuantity(Long custTradeGoodsId, GsQuantity subtract) {
      // The trade goods record is used only to cross-check the goods id in the assertion below.
      CustomerTradeGoods tradeGoods = (CustomerTradeGoods) session.getRecord(custTradeGoodsId);
      // Only one chain for this trade goods id is read and reduced.
      OrderChain rec = getRecordWhere("coc_cust_trade_goods_id="+custTradeGoodsId);
      assert rec != null;
      // Requires 0 <= subtract <= current quantity; this is checked only when assertions are
      // enabled.
      assert (GsQuantity.ZERO.compareTo(subtract) <= 0 && subtract.compareTo(rec.coc_quantity) <= 0);
      assert rec.coc_goods_id.equals(tradeGoods.ctg_goods_id);
      
      rec.coc_quantity = rec.coc_quantity.subtract(subtract);
      // Example: quantity 5 minus 5 gives 0 and the row is deleted; minus 2 leaves 3 and the row
      // is rewritten.
      if (rec.coc_quantity.isZero()) rec.deleteRecord(null);
      else rec.write(null);
    }
    
    // 指定された注文商品に紐づく顧客取引商品を検索する。
    public CustomerTradeGoods[] findCustTradeGoodsByOrderGoods(Long orderGoodsId) {
    
      CustomerTradeGoods.CustomerTradeGoodsStore cgoodsStore = session.getStore(CustomerTradeGoods.class);
      // The inner select picks the trade goods ids of chains pointing at this supplier order goods
      // line, and the CustomerTradeGoods store turns them into records.
      return cgoodsStore.queryRecords((ProgressTracker) null, "select coc_cust_trade_goods_id from gs_cust_order_chain where coc_supp_order_goods_id="+orderGoodsId);
    }
  }
 
  /**
   * 発注ごとのOrderChainをキャッシュに読み込む定義。
   */
  static public class OrderChainCacheDef extends CacheDef {
    /**
     * Its data must already be in the DataCache when createCache runs, because the result arrays
     * are indexed in the same order as these orders.
     */
    protected TableDef<SupplierOrder> masterTable;
    public OrderChainCacheDef(TableDef<SupplierOrder> masterTable) {
      this.masterTable  = masterTable;
    }
    
    protected void createCache(DataCache dataCache) {
      if (log.isTraceEnabled()) log.trace("OrderToChainDef.createCache");
      
      SupplierOrder [] orders = (SupplierOrder[]) dataCache.getData((CacheDef) masterTable);
      if (orders.length == 0) {
        // An empty outer array keeps index alignment with the empty order list and avoids running
        // the IN query with no ids.
        dataCache.putData(this, new OrderChain[0][]);
        return;
      }
            
      // orderIds[i] is the id of orders[i], which keeps the lookup below aligned with the orders.
      Long [] orderIds = new ArrayConverter<SupplierOrder, Long>(Long.class) {
        @Override
        public Long convert(SupplierOrder o) {
          return o.f_id;
        }
      }.convertToArray(orders);
      
      if (log.isTraceEnabled()) 
        for (SupplierOrder order:orders) log.trace("order "+order);
      
      final Map<Long, Long[]> orderMap = new HashMap<Long, Long[]>();
      
      // Chains reach their supplier order through supplier order goods, and the IN filter on
      // SO.f_id drops chains that have none; ORDER BY keeps each order's chain ids ascending as
      // they are appended.
      cacheSession.queryEach(null, "select SO.f_id,OC.f_id from gs_cust_order_chain OC "+
               " left outer join gs_supp_order_goods OG on OC.coc_supp_order_goods_id=OG.f_id"+
               " left outer join gs_supp_order SO on SO.f_id=OG.sog_supp_order_id"+
               " where SO.f_id in ([) order by SO.f_id,OC.f_id", new Object[]{orderIds}, new QueryResult.ResultHandler() {
        
        @Override
        public void handle(QueryResult qr) {
          Long orderId = (Long)qr.getObject(0);
          Long chainId = (Long)qr.getObject(1);
          // ArrayUtil.append grows the array for this order, receiving null on the order's first
          // row.
          orderMap.put(orderId, ArrayUtil.append(orderMap.get(orderId), chainId, Long.class));
        }
      });
      
      // chains[i] belongs to orders[i]; an order without chains gets an empty array rather than
      // null.
      OrderChain[] [] chains = new OrderChain[orders.length] [];
      final OrderChainDao store = cacheSession.getStore(OrderChain.class);
      for (int i = 0; i < chains.length; i++) {        
        Long [] chainIds = orderMap.get(orderIds[i]);
        
        if (chainIds == null) {
          chains[i] = new OrderChain[0];
        } else {
          chains[i] = new ArrayConverter<Long, OrderChain>(OrderChain.class) {
            @Override
            public OrderChain convert(Long chainId) {
              return store.findRecord(chainId);
            }
          }.convertToArray(chainIds);
        }
      }

      dataCache.putData(this, chains);
    }
  }
  
  public void deliver(SupplierIncoming incoming,  GsQuantity quantity, Depot allocLoc) {
    // Precondition: the arrived quantity does not exceed the chain's quantity.
    assert coc_quantity.compareTo(quantity) >= 0;
    
    if (log.isTraceEnabled()) {
      log.trace("delivered "+quantity+" to "+this.f_id+" "+getGoods().getFullName()+" "+coc_quantity);
    }

    // 注文数すべてが到着したとは限らない
    if (coc_quantity.compareTo(quantity) > 0) {
      // 未着分用に、新しいレコードを作る
      OrderChainDao store = getSession().getStore(OrderChain.class);
      // The remainder row copies the links and the current state so the rest stays open. Example:
      // chain 10, arrival 4 inserts a chain of 6 and this one becomes 4, DELIVERED.
      OrderChain newRec = store.newRecord();
      newRec.coc_cust_trade_goods_id = coc_cust_trade_goods_id;
      newRec.coc_goods_id = coc_goods_id;
      newRec.coc_supp_order_goods_id = coc_supp_order_goods_id;
      newRec.coc_quantity = coc_quantity.subtract(quantity);
      newRec.coc_order_state = coc_order_state;
      newRec.insert(null);
    }
    
    // ここで到着数量を入れてしまったら、本来注文した数量が分からなくなる。改善したほうがいいか。
    coc_quantity = quantity;
    setState(OrderChainState.DELIVERED);
    coc_incoming_id = incoming.f_id;
    // Quantity, state and incoming id are written together after the remainder row has been
    // inserted.
    write(null);

    // 顧客取引商品に到着数量とロケーションを渡す
    CustomerTradeGoods goods = getCustTradeGoods();
    // Only the delivered quantity is allocated to the customer trade goods, at allocLoc.
    goods.allocate(quantity, allocLoc);
  }
}
