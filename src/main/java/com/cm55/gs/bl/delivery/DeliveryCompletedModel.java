/*
 * Builds one slot for each delivery goods across the delivery's customer trades, lets the caller
 * set each slot's delivered quantity and reason, and then completes the delivery in a single
 * transaction. complete marks the delivery COMPLETED and creates a trace only when some slot has a
 * nonzero delivered quantity. Each slot then moves customer goods states and allocates stock.
 * Last, each distinct customer trade has its state and receivable recomputed and written. Slots
 * use the outer model's session.
 */
package com.cm55.gs.bl.delivery;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateTable;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStateKind;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.Delivery.DeliveryState;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.delivery.UndeliveryReason;
import com.cm55.gs.db.delivery.UndeliveryRecord;
import com.cm55.gs.db.delivery.UndeliveryRecord.UndeliveryRecordStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.inventory.StockAlloc.StockAllocStore;
import com.cm55.gs.db.inventory.StockAlloc.StockExtraction;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 配送完了処理のためのモデル
 */
public class DeliveryCompletedModel {

  private static final Logger log = LogFactory2.getLogger(DeliveryCompletedModel.class);
  
  /**
   * スロット
   */
  public class DeliverySlot {
    private DeliveryGoods deliveryGoods;
    private DeliveryCustomer trade;
    /**
     * Starts at zero, so a slot that is never set counts as fully undelivered.
     */
    private GsQuantity quantity = GsQuantity.ZERO;
    private UndeliveryReason reason;
    
    private DeliverySlot(DeliveryGoods delivGoods) {
      this.deliveryGoods = delivGoods; 
      trade = delivGoods.getDeliveryTrade();
    }
    
    /**
     * 顧客を得る
     */
    public Customer getCustomer() {
      return trade.getCustomer();
    }
    
    /**
     * 商品を得る
     */
    public Goods getGoods() {
      return deliveryGoods.getGoods();
    }
    
    /**
     * 配送商品を得る
     */
    public DeliveryGoods getDeliveryGoods() {
      return deliveryGoods;
    }
    
    /**
     * 未配送数量を得る
     */
    public GsQuantity getUndeliveredQuantity() {
      // Planned minus delivered: planned 5 and delivered 3 gives 2; setResult's clamp keeps this
      // between zero and the planned quantity.
      return deliveryGoods.dvg_quantity.subtract(quantity);
    }
    
    /**
     * 配送数量を得る
     */
    public GsQuantity getQuantity() {
      return quantity;
    }
    
    /**
     * 配送結果をセットする
     * @param quantity 配送数量
     */
    public void setResult(GsQuantity quantity, UndeliveryReason reason) {
      // Clamped to the range zero to the planned dvg_quantity: with planned 5, an input of 7
      // becomes 5 and -1 becomes 0.
      this.quantity = quantity.clamp(GsQuantity.ZERO, deliveryGoods.dvg_quantity);
      this.reason = reason;
    }

    /**
     * 配送未完了の理由を得る
     */
    public UndeliveryReason getUndeliveredReason() {
      // The stored reason is returned only while the delivered quantity is nonzero; a zero
      // quantity yields null.
      if (!quantity.isNonZero()) return null;
      return reason;
    }
    
    /**
     * 配送実績を記録する
     */
    private void recordDelivery(Trace trace) {
      // When no slot has delivered anything, complete passes a null trace; every quantity is then
      // zero, so this method returns before it reads trace.f_id.
      CustomerTradeGoods tradeGoods = deliveryGoods.getCustTradeGoods();
      CustomerGoodsStateTable stateStore = session.getStore(CustomerGoodsState.class);
      // 未配送数分、顧客商品状態を配送中に戻す
      // つまり未配送だった数量はもともと配送状態だったということだ。
      stateStore.changeState(
          tradeGoods.f_id, 
          GoodsStateKind.DELIVERING,
          getUndeliveredQuantity(),
          /*to=*/null);
      
      // 配送済分の数量が0ということもあり得る
      if (getQuantity().isZero()) return;
      
      // 配送済数量を配送中状態から引き当て状態に
      stateStore.changeState(
        tradeGoods.f_id, 
        GoodsStateKind.DELIVERING,
        getQuantity(),
        GoodsStateKind.STOCK_ALLOC);
      
      // 配送済数量に応じたロケーションからの在庫引き当て情報を構築する
      StockExtraction ext = new StockExtraction();
      ext.quantity = getQuantity();
      ext.depotId = deliveryGoods.dvg_depot_id;
      ext.depotLocId = deliveryGoods.dvg_depot_loc_id;
      // 在庫引き当て
      StockAllocStore allocStore = session.getStore(StockAlloc.class);
      // Allocation is recorded against the trace, the delivery's customer trade goods id and its
      // depot and location, for the delivered quantity.
      allocStore.allocate(trace.f_id, deliveryGoods.dvg_cust_trade_goods_id, getQuantity(),
          deliveryGoods.dvg_depot_id, deliveryGoods.dvg_depot_loc_id);
      
      // 未配送記録をつくる
      UndeliveryRecordStore undelivStore = session.getStore(UndeliveryRecord.class);
      // The record stores the delivered quantity and the reason id under the trace, so reason must
      // be set for any slot with a nonzero quantity.
      UndeliveryRecord undelivRec = undelivStore.newRecord();
      undelivRec.urd_trace_id = trace.f_id;
      undelivRec.urd_delivery_goods_id = deliveryGoods.f_id;
      undelivRec.urd_quantity = getQuantity();
      undelivRec.urd_undeliv_reason_id = reason.f_id;
      undelivRec.write(/*lock=*/null);
    }
  }
 
  
  
  
  /** セッション */
  protected Session session;
  
  /** 配送 */
  protected Delivery delivery;
  
  /** スロット */
  protected DeliverySlot[] slots;
  
  /**
   * コンストラクタ
   */
  public DeliveryCompletedModel(Delivery delivery) {
    if (log.isTraceEnabled()) log.trace("DeliveryCompletedModel");
    
    this.delivery = delivery;
    this.session = delivery.getSession();
    
    List<DeliverySlot> slotList = new ArrayList<>();
    
    // 顧客取引ごとにループ
    DeliveryCustomer[] trades = delivery.queryCustomers();
    if (log.isTraceEnabled()) log.trace("trades "+trades.length);
    // Slots are ordered by customer as queryCustomers returns them, then by each customer's goods.
    for (DeliveryCustomer trade: trades) {
      // この取引の配送商品一覧を得る
      DeliveryGoods[] delivGoodsArray = trade.getGoods();
      if (log.isTraceEnabled()) log.trace("goods "+delivGoodsArray.length);
      for (DeliveryGoods delivGoods: delivGoodsArray) {
        slotList.add(new DeliverySlot(delivGoods));
      }
    }
    
    // Slots are fixed after construction, so getSlotCount and getSlot indexes stay stable.
    slots = slotList.toArray(new DeliverySlot[0]);
    
    if (log.isTraceEnabled()) {
      log.trace("total "+slots.length);
    }
  }

  /**
   * スロット数を返す
   */
  public int getSlotCount() {
    return slots.length;
  }
  
  /**
   * スロットを得る
   */
  public DeliverySlot getSlot(int index) {
    return slots[index];
  }
  
  /**
   * 配送済が存在するか
   */
  public boolean hasDelivered() {
    for (DeliverySlot slot: slots) {
      // Returns true at the first nonzero delivered quantity; with no slots the result is false.
      if (slot.getQuantity().isNonZero()) return true;
    }
    return false;
  }
  
  /**
   * 配送処理を完了する
   */
  public void complete(Terminal terminal, Staff staff) {

    // トランザクション開始
    Transaction savept = session.beginTransaction();
    // If any step below throws, the commit is skipped and the finally block rolls the transaction
    // back.
    try {
      // まず配送作業を完了とする
      delivery.setState(DeliveryState.COMPLETED);
      delivery.write(/*lock*/null);
      
      // 重複のない取引集合
      Set<CustomerTrade> custTradeSet = new HashSet<>();
      
      // トレースを生成
      Trace trace = null;
      // A trace is created only when at least one slot delivered something.
      if (hasDelivered()) {
        TraceStore traceStore = session.getStore(Trace.class);
        trace = traceStore.newTraceWith(terminal, staff, true);
      }

      // 配送商品ごとに処理
      for (DeliverySlot slot: slots) {
        // Collecting the slots' customer trades in a set lets the loop below handle a trade once,
        // even when it appears in several slots.
        custTradeSet.add(slot.trade.getCustTrade());
        slot.recordDelivery(trace);  
      }
      
      // 取引ごとに
      for (CustomerTrade custTrade: custTradeSet) {
        // 取引ステートと自動請求を更新する。
        custTrade.updateStateAndReceivable();
        // Each recomputed trade is written inside the same transaction as the slot changes.
        custTrade.write(/*lock=*/null);
      }       

      // コミット
      savept.commit();
    } finally {
      // ロールバック
      savept.rollback();
    }
  }
  
}
