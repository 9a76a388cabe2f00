/*
 * Builds the per-line status of one customer trade. For each goods line it gathers goods-state
 * records, summing quantity per state kind and overall, and return records, summing returned
 * quantity. The constructor does all the reading with two queries that join from the trade through
 * its goods lines. Slots are keyed by trade-goods id and made on demand, so lines with no rows get
 * an empty slot when asked for.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateTable;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStateKind;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.PayAllocation.PayAllocationStore;
import com.cm55.gs.db.customer.ReturnGoods;
import com.cm55.gs.db.customer.ReturnGoods.ReturnGoodsStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 伝票に関する状態。
 */
public class TradeStateModel {

  private static final Logger log = LogFactory2.getLogger(TradeStateModel.class);

  private Session session;

  
  /**
   * One goods line's state records and running totals, filled only by the enclosing constructor
   * through addState and addReturn.
   */
  public class GoodsSlot {
    
    private Long tradeGoodsId;
    
    public GoodsSlot(Long custTradeGoodsId) {
      this.tradeGoodsId = custTradeGoodsId;
    }
    
    /**
     * Looked up in the session on every call rather than held.
     */
    public CustomerTradeGoods getTradeGoods() {
      return (CustomerTradeGoods)session.getRecord(tradeGoodsId);
    }
    
    /** 各状態毎の量 */
    private Map<GoodsStateKind, GsQuantity> stateCounts = new HashMap<>();

    /** 全状態合計量 */
    private GsQuantity orderedTotal = GsQuantity.ZERO;

    /** 返品総量 */
    private GsQuantity returnedTotal = GsQuantity.ZERO;
    
    public GsQuantity getOrderedTotal() {
      return orderedTotal;
    }
    
    public GsQuantity getReturnedTotal() {
      return returnedTotal;
    }
    
    /**
     * Uses the line's own ctg_quantity, not orderedTotal: a line of 10 with 3 returned leaves 7.
     */
    public GsQuantity getRemainingQuantity() {
      return getTradeGoods().ctg_quantity.subtract(returnedTotal);
    }

    /**
     * 伝票状態分リスト
     */
    private ArrayList<CustomerGoodsState> stateList = new ArrayList<>();
    
    public CustomerGoodsState[] getStates() {
      return stateList.toArray(new CustomerGoodsState[0]);
    }
    
    /**
     * A kind's first record starts its sum and later ones add to it; every record also adds to
     * orderedTotal.
     */
    private void addState(CustomerGoodsState state) {
      if (log.isTraceEnabled()) log.trace("Slot.addState tradeGoodsId " + tradeGoodsId + ":" + state);
      stateList.add(state);
      
      GsQuantity value = stateCounts.get(state.getStateKind());
      if (value == null) {
        value = state.cgs_quantity;
      } else {
        value = value.add(state.cgs_quantity);
      }
      stateCounts.put(state.getStateKind(), value);
      orderedTotal = orderedTotal.add(state.cgs_quantity);
    }
    
    private void addReturn(ReturnGoods ret) {
      returnedTotal = returnedTotal.add(ret.crg_quantity);
    }
    
    /**
     * 単一の状態か
     */
    public boolean isSingleStatus() {
      // No states at all also counts as single, so getStatus can be called and returns null.
      if (stateCounts.size() <= 1)
        return true;
      return false;
    }

    public GoodsStateKind getStatus() {
      assert isSingleStatus();
      if (stateCounts.size() == 0)
        return null;
      // With exactly one kind present the first key is that kind.
      return stateCounts.keySet().iterator().next();
    }

    /**
     * Walks the enum constants rather than the map, so the order is fixed whatever the HashMap
     * order; each present kind gives a desc:quantity pair, followed by the returned amount when it
     * is not zero.
     */
    public String describe() {
      StringBuilder buf = new StringBuilder();
      for (GoodsStateKind state : GoodsStateKind.values()) {
        GsQuantity value = stateCounts.get(state);
        if (value == null)
          continue;
        buf.append(state.desc + ":" + value + " ");
      }
      if (!returnedTotal.isZero()) {
        buf.append("返品済:" + returnedTotal);
      }
      return buf.toString();
    }
    
    public String toString() {
      return describe();
    }
  }  

  private Map<Long, GoodsSlot> slots;

  /**
   * An unknown id gets a new empty slot stored in the map, so later lookups see the same object.
   */
  public GoodsSlot getSlot(Long custTradeGoodsId) {
    GoodsSlot slot = slots.get(custTradeGoodsId);
    if (slot == null) {
      slot = new GoodsSlot(custTradeGoodsId);
      slots.put(custTradeGoodsId, slot);
    }
    return slot;
  }
  
  public TradeStateModel(Session session, Long tradeId) {
    if (log.isTraceEnabled()) log.trace("GsCustTradeStateModel " + tradeId);
    slots = new HashMap<>();
    this.session = session;
    CustomerGoodsStateTable stateStore = session.getStore(CustomerGoodsState.class);
    // The left outer joins give a row with a null state id for a goods line with no states, or for
    // a trade with no lines; the loop skips those rows.
    QueryResult qr = session.executeQuery(
      "select S.f_id from gs_cust_trade T "
      + "left outer join gs_cust_trade_goods G on G.ctg_cust_trade_id=T.f_id "
      + "left outer join gs_cust_goods_state S on S.cgs_cust_trade_goods_id=G.f_id "
      + "where T.f_id=" + tradeId);
    try {
      while(qr.next()) {
        Long id = (Long)qr.getObject(0);
        if (id == null)
          continue;

        CustomerGoodsState rec = stateStore.findRecord(id);
        
        // Same create-on-demand step as getSlot, so states and returns for one line end up in one
        // slot.
        GoodsSlot slot = slots.get(rec.cgs_cust_trade_goods_id);
        if (slot == null) {
          slot = new GoodsSlot(rec.cgs_cust_trade_goods_id);
          slots.put(rec.cgs_cust_trade_goods_id, slot);
        }
        slot.addState(rec);
      }      
    } finally {
      qr.close();
    }
    

    // 返品情報を取得
    ReturnGoodsStore returnStore = session.getStore(ReturnGoods.class);
    // Same join shape for returns; getSlot makes a slot for a line that has returns but no states.
    qr = session.executeQuery(
        "select R.f_id from gs_cust_trade T "
        + "left outer join gs_cust_trade_goods G on G.ctg_cust_trade_id=T.f_id "
        + "left outer join gs_cust_return_goods R on R.crg_cust_trade_goods_id=G.f_id "
        + "where T.f_id=" + tradeId);
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        if (id == null) continue;    
        ReturnGoods rec = returnStore.findRecord(id);
        if (log.isTraceEnabled()) log.trace(id + "," + rec);
        GoodsSlot slot = getSlot(rec.crg_cust_trade_goods_id);
        slot.addReturn(rec);
      }
    } finally {
      qr.close();
    }
        
    PayAllocationStore payStore = session.getStore(PayAllocation.class);
  }
  
  
  
}
