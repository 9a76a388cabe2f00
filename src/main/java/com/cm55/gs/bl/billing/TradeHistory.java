/*
 * Builds the time-ordered history of one customer trade for display. The constructor loads the
 * trade through SaleModel and then collects three kinds of entries: valid return trades pointing
 * at it, allocations from reconciled receivings, and its deliveries. It sorts them by date and
 * time. Each entry takes its date and time from a Trace record, and its toString gives one line of
 * text for the event.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class TradeHistory {

  private static final Logger log = LogFactory2.getLogger(TradeHistory.class);

  protected Session session;
  
  public SaleModel trade;
  public CustomerTrade tradeRecord;
  
  public HistoryEntry [] items;

  public TradeHistory(Session session, Long tradeId) {
    this.session = session;
    trade = new SaleModel(session, tradeId);
    tradeRecord = trade.getCustomerTrade();
    
    ArrayList<HistoryEntry> slotList = new ArrayList<HistoryEntry>();
    addReturns(slotList);
    addAllocs(slotList);
    addDeliveries(slotList);
    
    items = slotList.toArray(new HistoryEntry[0]);
    
    // 時系列順とする
    Arrays.sort(items, new Comparator<HistoryEntry>() {
      public int compare(HistoryEntry a, HistoryEntry b) {
        int dateOrder = a.date.compareTo(b.date);
        if (dateOrder != 0) return dateOrder;
        return a.time.compareTo(b.time);
      }      
    });
  }

  protected void addReturns(ArrayList<HistoryEntry> slotList) {
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    // まず返品がある場合
    CustomerTrade [] returnRecs = tradeStore.find(null, "ctd_return_trade_id=" + tradeRecord.f_id + " and ctd_valid=1");
    for (CustomerTrade returnRec: returnRecs) {
      slotList.add(new ReturnEntry(returnRec));
    }
  }
  
  protected void addAllocs(ArrayList<HistoryEntry> slotList) {
    PayAllocation.PayAllocationStore allocStore = session.getStore(PayAllocation.class);

    // 取り消されていない入金を探す
    QueryResult result = session.query(
        "select A.f_id from gs_cust_pay_alloc A" +
        " left outer join gs_cust_receiving R on R.f_id=cpa_cust_receiving_id" +
        " where A.cpa_cust_trade_id=" + tradeRecord.f_id + " and R.crc_state=" + ReceivingState.RECONCILED.ordinal()
      );
    try {
      while (result.next()) {
        Long id = (Long)result.getObject(0);
        PayAllocation alloc = allocStore.get(id);
        slotList.add(new RemitEntry(alloc));
      }  
    } finally {
      result.close();
    }
  }
  
  protected void addDeliveries(ArrayList<HistoryEntry> slotList) {
    
    DeliveryCustomer.DeliveryCustomerStore customerStore = session.getStore(DeliveryCustomer.class);
    // The delivery's trace id comes from the joined delivery header, not from the delivery
    // customer row.
    QueryResult result = session.query(
        "select T.f_id,D.dvy_trace_id from gs_delivery_customer T" +
        " left outer join gs_delivery D on D.f_id=T.dvt_delivery_id" +
        " where T.dvt_cust_trade_id=" + tradeRecord.f_id
      );
    try {
      while (result.next()) {
        Long recId = (Long)result.getObject(0);
        Long traceId = (Long)result.getObject(1);
        slotList.add(new DeliveryEntry(customerStore.get(recId), traceId));
      }  
    } finally {
      result.close();
    }
  }
  
  public class HistoryEntry {
    
    protected EDate date;
    protected ETime time;
    
    private HistoryEntry(Long traceId) {
      // Date and time come from the Trace record whose id is passed in; subclasses may overwrite
      // them afterwards.
      Trace trace = (Trace)session.getRecord(traceId);
      this.date = trace.trc_date;
      this.time = trace.trc_time;
    }
    
    public final EDate getDate() {
      return date;
    }

    public final ETime getTime() {
      return time;
    }

    @Override
    public String toString() {
      // The base text is empty, so each subclass's toString shows only its own part.
      return "";
    }
  }
  
  private class ReturnEntry extends HistoryEntry {
    
    private CustomerTrade returnTrade;
    private CustomerReceiving [] receivings;

    private ReturnEntry(CustomerTrade returnTrade) {
      super(returnTrade.ctd_trace_id);
      this.returnTrade = returnTrade;
      CustomerReceiving.Store recStore = returnTrade.getSession().getStore(CustomerReceiving.class);
      // Receivings that share the return trade's trace id are treated as the refund for this
      // return.
      this.receivings = recStore.find(null, "crc_trace_id=" + returnTrade.ctd_trace_id);
    }
    
    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("返品：" + returnTrade.ctd_sales_price.negate().toString() + "円分");
      GsMoney amount = GsMoney.ZERO;
      for (CustomerReceiving rec: receivings) {
        amount = amount.add(rec.crc_amount);
      }
      // The refund is the sum of those receivings' amounts, shown negated; e.g. -500 and -300 sum
      // to -800 and display as 800. A zero sum, including the case of no receivings, shows no
      // refund.
      if (amount.isZero()) {
        buf.append("（返金無し）");
      } else {
        buf.append("（返金額：" + amount.negate().toString() + "円）" );
      }
      return super.toString() + buf.toString();
    }
  }
  
  private class RemitEntry extends HistoryEntry {
    
    private PayAllocation alloc;
    private CustomerReceiving receiving;
    
    private RemitEntry(PayAllocation alloc) {
      super(alloc.cpa_trace_id);
      this.alloc = alloc;
      receiving = alloc.getReceiving();
      // With a known remit date, the entry is placed on that date at 23:59:59, so it sorts after
      // entries of the same day that have earlier trace times.
      if (receiving.crc_remit_date != null) {
        // 入金日がわかるならば、それを表示順にする
        this.date = receiving.crc_remit_date;
        this.time = new ETime(23,59,59); // その日の最後
      }
    }
    
    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("入金：" + alloc.cpa_amount.toString() + "円");
      if (receiving.crc_on_sales) {
        buf.append("（販売時）");
      }
      return super.toString() + buf;
    }
  }    
  
  private class DeliveryEntry extends HistoryEntry {
    
    private DeliveryCustomer delivery;
    private DeliveryGoods [] deliveryLines;
    
    private GsQuantity totalQuantity = GsQuantity.ZERO;
    
    private DeliveryEntry(DeliveryCustomer delivery, Long traceId) {
      super(traceId);
      this.delivery = delivery;
      this.deliveryLines = delivery.getGoods();
      // The total quantity is summed once here across all delivery goods lines, and toString shows
      // it together with the line count.
      for (DeliveryGoods rec: deliveryLines) totalQuantity = totalQuantity.add(rec.dvg_quantity);
    }
    
    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("配送　");
      buf.append("品目数：" + deliveryLines.length);      
      buf.append("、個数：" + totalQuantity);
      return super.toString() + buf.toString();
    }
  }
  

  
}
