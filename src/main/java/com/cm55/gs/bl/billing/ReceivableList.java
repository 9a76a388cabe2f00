/*
 * Builds a lazily loaded, sortable list of fixed customer trades that still carry a positive
 * receivable, optionally narrowed to one recovery method. The first size or getSlot call runs
 * load. Load queries the trade store, wraps each trade in a TradeSlot, totals the receivable money
 * and the part whose recovery date is before the date taken at construction, and then sorts.
 * Changing the recovery method drops the slots so the next access reloads, while changing the sort
 * order reorders the loaded slots in place. summaryText reads the totals set by load, so a load
 * has to happen first.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 売掛金リスト。
 * 条件などを加えて取得して、ソート、表示を
 */
public class ReceivableList {
  
  private static final Logger log = LogFactory2.getLogger(ReceivableList.class);  
  
  protected Session session;
  /**
   * Null means not loaded; load fills it and setRecoveryMethod resets it to null.
   */
  protected TradeSlot[] slots;
  
  /**
   * Taken once in the constructor; every isOverdue call compares against this same value.
   */
  protected EDate today;
  protected RecoveryMethod recoveryMethod;
  protected SortOrder sortOrder = SortOrder.TRADE_DATE;
  /**
   * Both totals are set only by load, summed from getReceivableMoney of each loaded trade.
   */
  protected GsPrice overdueAmount;
  protected GsPrice totalAmount;
  
  public ReceivableList(Session session) {
    this.session = session;
    this.today = new EDate();
  }
  
  public String summaryText() {
    StringBuilder buf = new StringBuilder();
    buf.append("売掛分総額：" + totalAmount.toString());
    // The overdue part is appended only when above zero, e.g. a total of 50000 with overdue 0
    // prints only the total.
    if (overdueAmount.compareTo(GsPrice.ZERO) > 0) {
      buf.append("（うち回収予定日超過分：" + overdueAmount.toString()+  "）");
    }
    return buf.toString();
  }
  
  public int size() {
    load();
    return slots.length;
  }
  
  public TradeSlot getSlot(int index) {
    load();
    return slots[index];
  }
  
  public RecoveryMethod getRecoveryMethod() {
    return recoveryMethod;
  }
  
  public void setRecoveryMethod(RecoveryMethod value) {
    this.recoveryMethod = value;
    // Clearing the slots makes the next size or getSlot rerun the query with the new filter; the
    // totals keep their old values until then.
    slots = null;
  }
  
  /**
   * The sort runs right away on the loaded slots. If the list has not been loaded yet, the order
   * is only recorded and applied by the next load.
   */
  public void setSortOrder(SortOrder sort) {
    if (sortOrder == sort) return;
    sortOrder = sort;
    if (slots != null) sort();
  }
  
  public SortOrder getSortOrder() {
    return sortOrder;
  }
  
  public void load() {
    // Already loaded: the current slots, totals and order are kept.
    if (slots != null) return;
    
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    
    Session.WhereClause where = new Session.WhereClause();
    where.add("ctd_trade_state=" + CustomerTrade.TradeState.FIXED.ordinal());
    where.add("ctd_receivable_money > 0");
    // With no recovery method set, trades of all methods are included.
    if (recoveryMethod != null) where.add("ctd_recovery_method_id=" + recoveryMethod.f_id);
    
    // The where clause object is concatenated onto the select text, so its string form supplies
    // the conditions.
    CustomerTrade[] trades = tradeStore.queryRecords((ProgressTracker) null, "select f_id from gs_cust_trade" + where);
    slots = new TradeSlot[trades.length];

    totalAmount = GsPrice.ZERO;
    overdueAmount = GsPrice.ZERO;
    
    for (int i = 0; i < trades.length; i++) {
      CustomerTrade trade = trades[i];
      TradeSlot slot = new TradeSlot(trade);
      slots[i] = slot;
      
      totalAmount = totalAmount.add(trade.getReceivableMoney());
      // A trade counts toward the overdue sum only when its recovery date is set and strictly
      // earlier than today, so a date equal to today is not overdue.
      if (slot.isOverdue()) {
        overdueAmount = overdueAmount.add(trade.getReceivableMoney());
      }
    }
    
    // Load always ends by sorting, which applies an order chosen before the list was loaded.
    sort();
  }
  
  public class TradeSlot {
    public final CustomerTrade trade;
    private TradeSlot(CustomerTrade custTrade) {
      this.trade = custTrade;
    }
    public boolean isOverdue() {
      EDate date = trade.ctd_recovery_date;
      if (date == null) return  false;
      if (date.compareTo(today) < 0) return  true;
      return  false;
    }
  }
  
  protected void sort() {
    // Each order compares the wrapped trades ascending; the chosen comparator is then adapted to
    // TradeSlot for Arrays.sort.
    Comparator<CustomerTrade> c = null;
    switch (sortOrder) {
    case TRADE_DATE:
      c = new Comparator<CustomerTrade>() {
        @Override
        public int compare(CustomerTrade a, CustomerTrade b) {
          Trace aTrace = a.getTrace();
          Trace bTrace = b.getTrace();
          int r = aTrace.trc_date.compareTo(bTrace.trc_date);
          if (r != 0) return r;
          // Trades on the same date fall back to their time.
          return aTrace.trc_time.compareTo(bTrace.trc_time);
        }
      };
      break;
    case RECOVERY_DATE:
      c = new Comparator<CustomerTrade>() {
        @Override
        public int compare(CustomerTrade a, CustomerTrade b) {
          // Trades without a recovery date sort before every dated one, and two undated trades
          // compare equal.
          if (a.ctd_recovery_date == null) return b.ctd_recovery_date == null ? 0 : -1;
          if (b.ctd_recovery_date == null) return 1;
          return a.ctd_recovery_date.compareTo(b.ctd_recovery_date);
        }
      };
      break;
    case RECEIVABLE_AMOUNT:
      c = new Comparator<CustomerTrade>() {
        @Override
        public int compare(CustomerTrade a, CustomerTrade b) {
          return a.getReceivableMoney().compareTo(b.getReceivableMoney());
        }
      };
      break;
    }
    
    final Comparator<CustomerTrade> c1 = c;

    Arrays.sort(slots, new Comparator<TradeSlot>() {
      @Override
      public int compare(TradeSlot a, TradeSlot b) {
        return c1.compare(a.trade, b.trade);
      }
    });
  }
  
  public static enum SortOrder {
    TRADE_DATE("取引日時順"),
    RECOVERY_DATE("回収予定日順"),
    RECEIVABLE_AMOUNT("売掛金額順");
    private SortOrder(String desc) {
      this.desc = desc;
    }
    public final String desc;
    /**
     * Built once from values(), so each description sits at the index of its constant's ordinal.
     */
    public static final String[] descriptions = new ArrayConverter<SortOrder, String>(String.class) {
      @Override
      protected String convert(SortOrder sort) {
        return sort.desc;
      }
    }.convertToArray(values());
  }
}
