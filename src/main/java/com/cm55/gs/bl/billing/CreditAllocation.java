/*
 * Loads the receivable trades for all customers, or for a given set of customers, once at
 * construction and keeps them as TradeSlot wrappers keyed by trade id. Callers pick slots either
 * by customer, sorted by trace date and time, or by an amount range, sorted by amount.
 * createHandlers wraps the chosen slots in TradeHandlers held by a HandlerBinder, and the UI edits
 * each handler's reconciled amount there; each edit posts a ChangeEvent through the binder.
 * HandlerBinder.reconcile then adds each positive amount to its stored trade and records a
 * PayAllocation for it. The slot map is not refreshed after reconciling.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.PayAllocation.PayAllocationStore;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 受取一覧モデル。<br/>
 * 
 */
public class CreditAllocation {
  
  private static final Logger LOG = LogFactory2.getLogger(CreditAllocation.class);
  
  protected Session session;

  /**
   * 全顧客に対する取引一覧を対象とする
   * @param session セッション
   */
  public CreditAllocation(Session session) {
    this(session, null);
  }
  
  /**
   * 指定した顧客群に対する取引一覧を対象とする
   * @param session セッション
   * @param customerIds 顧客ユーザID群。null可。その場合全顧客に対する全取引
   */
  public CreditAllocation(Session session, Set<Long> customerIds) {
    // The else binds to the inner customerIds test, so both messages are logged only when trace
    // logging is on; each listed id costs one store lookup.
    if (LOG.isTraceEnabled()) if (customerIds != null) {
      LOG.trace("GsReceivableModel: "+customerIds.size());
      CustomerStore custStore = session.getStore(Customer.class);
      for (Long id: customerIds) {
        LOG.trace(" "+((Customer)custStore.findById(id)).getName());
      }
    } else {
      LOG.trace("GsReceivableModel: no customerIds");
    }
    this.session = session;
    
    TradeStore tradeStore = session.getStore(CustomerTrade.class);
    // A null customerIds is passed through unchanged; the constructor docs say this selects the
    // trades of every customer.
    CustomerTrade[] recs = tradeStore.findReceivables(customerIds);
    slotsByTradeId = new HashMap<>(recs.length);
    for (CustomerTrade trade: recs) {
      // Slots are keyed by trade f_id, so a repeated id keeps only the last slot.
      slotsByTradeId.put(trade.f_id, new TradeSlot(trade));
    }
  }

  /**
   * 取引スロット
   *
   */
  public static class TradeSlot {

    /**
     * The amount is not cached; getAmount reads getReceivableMoney from this trade on every call,
     * so it follows any later change to the trade.
     */
    public CustomerTrade trade;
    
    public TradeSlot(CustomerTrade trade) {
      this.trade = trade;
    }
    
    public Long getTradeId() {
      return trade.f_id;
    }
    
    public Long getCustomerId() {
      return trade.ctd_customer_id;
    }

    public GsMoney getAmount() {
      return trade.getReceivableMoney();
    }
    
    public String getTypeName() {
      return "取引";
    }

    @Override public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("取引　発生日："+trade.getTrace().trc_date.toString()+"　売掛："+getAmount().toString());
      return buf.toString();
    }
  }
  
  /**
   * HandlerBinder is an inner class so reconcileHandler can use the enclosing session; its
   * handlers array is assigned by createHandlers right after the package-private constructor runs.
   */
  @SuppressWarnings("serial") public class HandlerBinder
    extends EventBus2 implements Iterable<TradeHandler> {
    
    TradeHandler[] handlers;

    HandlerBinder() {}
    
    public int getCount() { return handlers.length; }
    
    public TradeHandler getHandler(int row) { return handlers[row]; }
    
    /**
     * handlerを列挙する
     * @return handlers
     */
    @Override public Iterator<TradeHandler> iterator() {
      // Walks the handlers array in index order, so the totals and reconcile visit handlers in the
      // order the slots were passed to createHandlers.
      return new Iterator<TradeHandler>() {
        int index = 0;
        public boolean hasNext() {
          if (index < handlers.length) return true;
          return false;
        }
        public TradeHandler next() {
          return handlers[index++];
        }
        public void remove() {
          assert false;
        }
      };
    }
    
    /**
     * 総額：債権の総額を読み込んで足し合わせる。
     */
    public GsPrice getTotalPrice() {
      GsPrice total = GsPrice.ZERO;
      for (TradeHandler handler: this) {
        total = total.add(handler.getReceivable());
      }
      return total;
    }
    
    /**
     * 総額：回収額の総額を読み込んで足し合わせる。
     */
    public GsMoney getTotalReconciled() {
      GsMoney totalReconcile = GsMoney.ZERO;
      for (TradeHandler handler: this) {
        totalReconcile = totalReconcile.add(handler.getReconciled());
      }
      return totalReconcile;
    }
    
    protected void notifyChanged() {
      post(new ChangeEvent());
    }

    /**
     * 回収額が設定されたハンドラについて引当を行う
     */
    public ReconcileResult[] reconcile(CustomerReceiving receiving, Trace traceToRelate) {
      if (LOG.isTraceEnabled()) LOG.trace("Binder.reconcile");
      ArrayList<ReconcileResult> results = new ArrayList<>();
      for (TradeHandler handler: this) {
        // Handlers with a zero reconciled amount are skipped; for handlers with amounts 0, 500 and
        // 0, one result is returned.
        if (handler.getReconciled().compareTo(GsMoney.ZERO) <= 0) continue;
        results.add(reconcileHandler(receiving, traceToRelate, handler));
      }
      return results.toArray(new ReconcileResult[0]);
    }
    
    /**
     * 実際の仕事をする。
     */
    protected ReconcileResult reconcileHandler(CustomerReceiving receiving, Trace traceToRelate, TradeHandler handler) {
      
      if (LOG.isTraceEnabled()) LOG.trace("Binder.doReconcile "+receiving+", "+traceToRelate+" "+handler);
      
      // 取引を取得
      TradeStore tradeStore = session.getStore(CustomerTrade.class);
      // The trade is re-read from the store by id, so the update is applied to the stored record
      // and not to the slot's copy.
      CustomerTrade custTrade = tradeStore.findById(handler.getTradeId());
      
      // 回収額を取引に反映して書き込み
      GsMoney reconciled = handler.getReconciled();
      // The amount is added to what was already received, for example 1000 + 500 = 1500;
      // updateStateAndReceivable must run before write so the stored state and receivable match
      // the new total.
      custTrade.ctd_received_amount = custTrade.ctd_received_amount.add(reconciled);
      custTrade.updateStateAndReceivable();
      custTrade.write(null);
      
      receiving.getMethod();
      
      // 引当情報の保存
      PayAllocationStore allocStore = session.getStore(PayAllocation.class);
      // The allocation row links the trace, the receiving, the amount and the trade, so both
      // traceToRelate and receiving need their f_id set before this call.
      allocStore.insertAllocation(traceToRelate.f_id, receiving.f_id, handler.getReconciled(), custTrade.f_id);
      
      return new ReconcileResult(custTrade, reconciled);
    }
    
    /**
     * 回収情報をクリアする
     */
    public void clearReconcile() {
      // Resets every handler directly instead of through setReconciled, so only one ChangeEvent is
      // posted for the whole batch.
      for (TradeHandler handler: handlers) {
        handler.reconciled = GsMoney.ZERO;
      }
      post(new ChangeEvent());
    }
  }
  
  /**
   * 回収（引当）処理の結果
   *
   */
  static public class ReconcileResult {
    public final CustomerTrade custTrade;
    public final GsMoney amount;
    private ReconcileResult(CustomerTrade custTrade, GsMoney amount) {
      this.custTrade = custTrade;
      this.amount = amount;
    }
  }
  
  /**
   * 変更通知メッセージ
   *
   */
  public static class ChangeEvent {}
  
  /**
   * TradeSlot＋回収情報。
   *
   */
  public class TradeHandler {
    
    public TradeSlot tradeSlot;
    
    protected HandlerBinder binder;

    /**
     * Kept between zero and getReceivable() by toggleReconcile and setReconciled.
     */
    GsMoney reconciled = GsMoney.ZERO;
    
    public TradeHandler(HandlerBinder binder, TradeSlot tradeSlot) {
      this.binder = binder;
      this.tradeSlot = tradeSlot;
    }
    
    /**
     * Returns an empty mark when nothing is reconciled, ● when the full receivable is reconciled,
     * and ▲ for a partial amount; with a receivable of 1000 and 400 reconciled, the mark is ▲.
     */
    public String getReconcileMark() {
      GsMoney receivable = getReceivable();
      assert reconciled.compareTo(receivable) <= 0;  // 回収＞債権にはならない
      if (reconciled.isZero()) return "";
      if (reconciled.equals(receivable)) return "●";
      return "▲";
    }
    
    public GsMoney getReceivable() { return tradeSlot.getAmount(); }
    
    public void toggleReconcile() {
      // Toggles between nothing and the full receivable; any positive amount, even a partial one,
      // goes back to zero.
      if (reconciled.compareTo(GsMoney.ZERO) > 0) reconciled = GsMoney.ZERO;
      else reconciled = getReceivable();
      notifyBinder();
    }
    
    public GsMoney getReconciled() {
      return reconciled;
    }
    public void setReconciled(GsMoney value) {
      if (LOG.isTraceEnabled()) LOG.trace("Handler.setReconcile "+value);
      assert value.compareTo(GsMoney.ZERO) >= 0;
      // Clamps the amount to the receivable; with a receivable of 1000, a value of 1500 is stored
      // as 1000.
      value = getReceivable().min(value);
      reconciled = value;
      notifyBinder();
    }
    
    public void notifyBinder() { binder.notifyChanged(); }
    
    public Long getTradeId() { return tradeSlot.getTradeId(); }
    
    public Long getCustomerId() {
      return tradeSlot.getCustomerId();
    }
    
    public EDate getTradeDate() {
      return tradeSlot.trade.getTrace().trc_date;
    }
    
    public String getCustomerName() {
      // Looks up the customer info on each call.
      CustomerInfo info = CustomerInfo.find(session, tradeSlot.trade.ctd_customer_id);
      return info.name;
    }
    
  }
  
  /** 支払額を始点とする範囲に債権が存在する取引を返す。金額の少ない順 */
  public TradeSlot[]  findSlotsInRange(GsMoney start, GsMoney margin) {
    ArrayList<TradeSlot> slotList = new ArrayList<>();
    // The range is inclusive at start and exclusive at end; with start 1000 and margin 200, an
    // amount of 1000 is kept and an amount of 1200 is dropped.
    GsMoney end = start.add(margin);
    for (TradeSlot slot: slotsByTradeId.values()) {
      if (start.compareTo(slot.getAmount()) > 0) continue;
      if (slot.getAmount().compareTo(end) < 0) {
        slotList.add(slot);
      }
    }
    TradeSlot[] result= slotList.toArray(new TradeSlot[0]);
    // Slots come out of a HashMap, so slots with equal amounts come out in no set order.
    Arrays.sort(result, new Comparator<TradeSlot>() {
      @Override public int compare(TradeSlot a, TradeSlot b) {
        return a.getAmount().compareTo(b.getAmount());
      }
    });
    return result;
  }

  /**
   * Filled once by the constructor; the other methods read it and do not change it.
   */
  private Map<Long,TradeSlot> slotsByTradeId;

  /** 取引一覧を返す。 */
  public TradeSlot[] getAllSlots() {
    return getSlotsForCustomers(null);
  }
  
  
  /**
   * 指定顧客に対する取引スロットを返す
   * @param custIds 顧客ID群。nullの場合は全取引
   */
  public TradeSlot[] getSlotsForCustomers(Set<Long> custIds) {
    // 指定顧客に関する取引に抽出する
    ArrayList<TradeSlot> list = new ArrayList<>();
    
    for (TradeSlot tradeSlot: slotsByTradeId.values()) {
      if (custIds == null) {
        list.add(tradeSlot);
      } else {
        if (custIds.contains(tradeSlot.getCustomerId())) {
          list.add(tradeSlot);
        }
      }
    }
    // リストを配列に変換
    TradeSlot[] result = list.toArray(new TradeSlot[0]);
    
    final TraceStore traceStore = session.getStore(Trace.class);
    
    // 日付・時刻の昇順にソート
    Arrays.sort(result, new Comparator<TradeSlot>() {
      // Each comparison looks up both traces by ctd_trace_id in the store, so a sort makes many
      // store lookups. Ties on date are broken by time.
      @Override public int compare(TradeSlot a, TradeSlot b) {
        Trace aTrace = traceStore.findById(a.trade.ctd_trace_id);
        Trace bTrace = traceStore.findById(b.trade.ctd_trace_id);
        int r = aTrace.trc_date.compareTo(bTrace.trc_date);
        if (r != 0) return r;
        return aTrace.trc_time.compareTo(bTrace.trc_time);
      }
    });
    return result;
  }

  /**
   * 渡された取引スロットに対する回収Handlerの一覧とbinderを作成する。
   * @param tradeSlots 取引スロット群
   * @return binderつきhandler一覧
   */
  public HandlerBinder createHandlers(TradeSlot[] tradeSlots) {
    if (LOG.isTraceEnabled()) LOG.trace("createHandlers");
    HandlerBinder binder = new HandlerBinder();
    ArrayList<TradeHandler> handlerList = new ArrayList<>();
    for (TradeSlot tradeSlot: tradeSlots) {
      TradeHandler tradeHandler = new TradeHandler(binder, tradeSlot);
      handlerList.add(tradeHandler);
    }
    // The handlers keep the order of tradeSlots, and every handler starts with a reconciled amount
    // of zero.
    binder.handlers = handlerList.toArray(new TradeHandler[0]);
    return binder;
  }
 
}
