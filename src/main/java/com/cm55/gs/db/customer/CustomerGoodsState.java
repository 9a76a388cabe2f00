/*
 * Tracks how much of each customer trade goods line is in each handling state, with one row per
 * trade, goods line, quantity and state, the state kept as the ordinal of GoodsStateKind. The
 * nested store creates a row that covers a goods line's full quantity, finds the trade ids that
 * have any row in a given state through a join, and moves all or part of a quantity from one state
 * to another. Because states are persisted as ordinals, reordering or inserting enum constants
 * changes the meaning of rows already stored.
 */
package com.cm55.gs.db.customer;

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

import java.util.HashSet;
import java.util.Set;

@TableMapping(tableName="gs_cust_goods_state", keyClass=CustomerGoodsState.CustomerGoodsStateTable.class,
description="顧客商品状態",
indexColumns="0:cgs_cust_trade_id,cgs_cust_trade_goods_id", sequenceName="cgs")
public class CustomerGoodsState extends Record {

  /**
   * Persisted by ordinal in cgs_state, so new kinds must be appended after DELIVERING to keep
   * existing rows meaning the same state.
   */
  public static enum GoodsStateKind {
    ASSUMED_ORDER("仮受注"),
    ORDER_ACCEPT("受注"),
    RESERVED("予約済"),
    STOCK_ALLOC("引当中"),
    DELIVERING("配送中");
    
    public final String desc;
    private GoodsStateKind(String desc) {
      this.desc = desc;
    }
  }
  
  private static final Logger logger = LogFactory2.getLogger(CustomerGoodsState.class);
    
  @Column(referenceTo=CustomerTrade.class, description="顧客取引ID")
  public Long cgs_cust_trade_id;

  @Column(referenceTo=CustomerTradeGoods.class, description="顧客取引商品ID")
  public Long cgs_cust_trade_goods_id;
  
  @Column(type=Double.class, description="数量")
  public GsQuantity cgs_quantity;
  
  @Column(description="状態")
  public int cgs_state;
  
  /**
   * 顧客取引を取得する
   */
  public CustomerTrade getCustomerTrade() {
    return getSession().getRecord(cgs_cust_trade_id);
  }
  /**
   * 対象の商品を取得する
   */
  public CustomerTradeGoods getTradeGoods() {
    return getSession().getRecord(cgs_cust_trade_goods_id);
  }
      
  @Override
  public String toString() {
    return getStateKind().desc + ":" + cgs_quantity;
  }
    
  public GoodsStateKind getStateKind() {
    // A stored value outside 0 to 4 throws ArrayIndexOutOfBoundsException here, and toString fails
    // the same way because it calls this.
    return GoodsStateKind.values()[cgs_state];
  }
  
  public void setState(GoodsStateKind state) {
    this.cgs_state = state.ordinal();
  }
  
  public static class CustomerGoodsStateTable extends RecordStore<CustomerGoodsState> {

    public CustomerGoodsStateTable(Session session, EntityMapping mapping) { super(session, mapping); }

    /**
     * 顧客取引に関する商品ステータスを作成する
     * @param tradeGoods 顧客取引商品
     * @param state 状態
     * @return 作成したレコード
     */
    public CustomerGoodsState create(CustomerTradeGoods tradeGoods, GoodsStateKind state) {
      // The new row always takes the goods line's whole ctg_quantity, and its trade id is copied
      // from the goods line rather than passed in.
      var rec = newRecord();
      rec.cgs_cust_trade_id = tradeGoods.ctg_cust_trade_id;
      rec.cgs_cust_trade_goods_id = tradeGoods.f_id;
      rec.cgs_quantity = tradeGoods.ctg_quantity;
      rec.setState(state);
      rec.insert(null);
      return rec;
    }
        
    /**
     * 特定の商品状態をもつ取引Id
     */
    public Set<Long> findTradeIds(GoodsStateKind state) {
      StringBuilder buf = new StringBuilder();
      buf.append("select T.f_id from gs_cust_goods_state S");
      buf.append(" left outer join gs_cust_trade_goods G on G.f_id=S.cgs_cust_trade_goods_id ");
      buf.append(" left outer join gs_cust_trade T on T.f_id=G.ctg_cust_trade_id ");      
      // The ordinal is inlined into the SQL; for example, STOCK_ALLOC produces "S.cgs_state=3".
      buf.append(" where S.cgs_state="+state.ordinal());
      // Grouping makes each trade appear once even when several of its goods rows are in the
      // state.
      buf.append(" group by T.f_id");
      
      QueryResult qr = session.query(buf.toString());
      var tradeIds = new HashSet<Long>();
      try {
        while (qr.next()) tradeIds.add((Long)qr.getObject(0));
      } finally {
        // Closed in finally so the result is released even if reading a row throws.
        qr.close();
      }
      return tradeIds;
    }
    
    public CustomerGoodsState[] findByTradeGoodsId(Long tradeGoodsId) {
      return getRecordsWhere(null, "cgs_cust_trade_goods_id="+tradeGoodsId);
    }
    
    /**
     * 与えられたstateを保持する商品状態のレコードを変化させる。
     * @param tradeGoodsId 顧客取引商品ID
     * @param from 変化元のステータス
     * @param changeQty 変化する数量
     * @param to 変化先のステータス
     */
    public void changeState(Long tradeGoodsId, GoodsStateKind from, GsQuantity changeQty, GoodsStateKind to) {

      if (logger.isTraceEnabled()) {
        logger.trace("changeState "+tradeGoodsId+","+from+", "+changeQty+","+to);
      }
      
      // 変化元が指定されていなければならない
      assert(from != null);
            
      // The asserts below run only when assertions are enabled; without them, a missing goods line
      // or an oversized changeQty is not checked here.
      var tradeGoodsStore = (CustomerTradeGoods.CustomerTradeGoodsStore)
        session.getStore(CustomerTradeGoods.class);

      // 顧客取引商品を取得
      var tradeGoods = tradeGoodsStore.findRecord(tradeGoodsId);
      // それは存在しなければならない
      assert(tradeGoods != null);
      // さらにトレードの数量が変化以上でなければならない
      assert(changeQty.compareTo(tradeGoods.ctg_quantity) <= 0);
      
      // この取引商品のうち、変化元の状態をもつレコードを取得する
      var states = getRecordsWhere(null, "cgs_cust_trade_goods_id="+tradeGoodsId+
            " and cgs_state="+from.ordinal()+ 
            " order by cgs_state"
      );
  
      // 状態の総数合計。これはトレードの数量を超えない
      var totalStateCount = GsQuantity.ZERO;

      // 変更しようとしている状態を見つける
      CustomerGoodsState fromState = null;
      // Duplicate rows in the from state are folded into the first one and deleted; for example,
      // rows of 2 and 3 become a single row of 5. The merged quantity is persisted only by the
      // write or delete further down.
      for (var state:states) {
        // 合計につけたす
        totalStateCount = totalStateCount.add(state.cgs_quantity);
        // 変更しようとしているものか？
        if (state.getStateKind() == from) {
          // はじめてなら
          if (fromState == null) {
            // これを変化させる
            fromState = state;
          }
          else {
            // fromStateに足し上げてレコード自体を削除
            fromState.cgs_quantity = fromState.cgs_quantity.add(state.cgs_quantity);
            state.deleteRecord(null);
          }
        }        
      }
      
      // いずれの状態の合計も数量を超えない
      assert(totalStateCount.compareTo(tradeGoods.ctg_quantity) <= 0);
      // 変化しようとしている数量がfromStateの数量を超えない
      assert(changeQty.compareTo(fromState.cgs_quantity) <= 0);

      // 変化しようとしている数量が、fromステータスの数量と等しければ
      if (changeQty.sameAs(fromState.cgs_quantity)) { 
        // 変化先は無い。つまりレコードそのものが削除される
        if (to == null) {
          fromState.deleteRecord(null);
        } else {
          // fromStateのState先を書き換える。数量は変化しない
          fromState.setState(to);
          fromState.write(null);
        }
      } else {
        // fromの数量を減らす
        fromState.cgs_quantity = fromState.cgs_quantity.subtract(changeQty);
        fromState.write(null);

        if (to != null) {
          // The new row copies the trade and goods ids from the source row rather than reading
          // them from the goods line.
          var newState = newRecord();        
          newState.cgs_cust_trade_id = fromState.cgs_cust_trade_id;
          newState.cgs_cust_trade_goods_id = fromState.cgs_cust_trade_goods_id;
          newState.cgs_quantity = changeQty;
          newState.setState(to);
          newState.write(null);
        }
      }
    }
  }
}
