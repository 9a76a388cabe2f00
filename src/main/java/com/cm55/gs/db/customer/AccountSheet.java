/*
 * Gathers the ledger entries for one customer and one close number: credit sales, valid returns
 * made against those sales, and receivings that have an allocation in that close against the
 * customer's trades. The constructor has to run loadTrades, addReturnings and addReceivings in
 * that order, because loadTrades creates slotList and returns the trade id set that addReturnings
 * reads. All three steps append to slotList, which is then copied into slots and sorted by date
 * and time. The inner entry classes each supply a memo, a sales amount and a received amount.
 * Receivings are split into the customer's own payments and payments from other customers.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 支払台帳を作成するためのデータを収集する。
 * 
 * 指定顧客・締め番号の掛売取引、それらに対する返品、及び入金データをエントリとして集め、日時順に並べる。
 */
public class AccountSheet {

  private static final Logger log = LogFactory2.getLogger(AccountSheet.class);

  
  /** セッション */
  protected transient Session session;
  /**
   * The target customer. Inner entries compare trade and receiving customers against it to decide
   * which allocations count and how the memo reads.
   */
  private Long customerId;
  /** 対象closeNumber */
  private int closeNumber;
  /** エントリリスト */
  private ArrayList<AccountEntry> slotList;
  /** エントリ配列 */
  private AccountEntry[] slots;

  /**
   * 顧客と締め番号を指定して、該当支払台帳を作成する。
   */
  public AccountSheet(Session session, Long customerId, int closeNumber) {
    // The assert only runs with assertions enabled. A null id would otherwise fail later, in the
    // inner classes' customerId.equals calls.
    assert customerId != null;
    if (log.isTraceEnabled()) log.trace("AccountSheetHistory "+customerId+","+closeNumber);
    this.session = session;
    this.customerId = customerId;
    this.closeNumber = closeNumber;

    // 各エントリを取得する
    tradeIds = loadTrades();
    if (log.isTraceEnabled()) log.trace("tradeIds "+tradeIds.size());
    addReturnings();
    addReceivings();
    // エントリ配列に変換して、ソートする
    slots = slotList.toArray(new AccountEntry[0]);
    // The sort orders entries by date and then time through AccountEntry.compareTo. Arrays.sort on
    // objects is stable, so entries with the same date and time keep their add order: sales, then
    // returns, then receivings.
    Arrays.sort(slots);
  }

  public AccountEntry[] getSlots() {
    return slots;
  }
  
  /** 取引IDで検索するのに使用する */
  private Set<Long> tradeIds;
  
  /**
   * この支払台帳に属する取引を取得する。現金取引と、回収方法が売掛記載なしのものは除外。
   */
  private Set<Long> loadTrades () {
    if (log.isTraceEnabled()) log.trace("getCustTrades");
    slotList = new ArrayList<>();

    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    CustomerTrade tradeList[] = tradeStore.findFixedTrades(customerId, closeNumber);
    Set<Long> tradeIds = new HashSet<Long>(tradeList.length);
    for (CustomerTrade trade: tradeList) {
      CustomerTrade.PaymentType kind = trade.getPaymentType();
      // Cash sales and cash returns never reach the ledger. Any other payment type is listed
      // unless it has a recovery method flagged rmd_no_debt_note. The null check on
      // ctd_recovery_method_id keeps getRecoveryMethod from being called when no method is set.
      switch (kind) {
      case CASH:
      case CASH_RETURN:
        break;
      default:
        if (trade.ctd_recovery_method_id != null && 
            trade.getRecoveryMethod().rmd_no_debt_note) {
          break;
        }
        if (log.isTraceEnabled()) log.trace("  trade "+kind.desc);
        slotList.add(new SalesEntry(trade));
        // Only the trades listed here go into tradeIds, so returns are gathered only for sales
        // that actually appear on this ledger.
        tradeIds.add(trade.f_id);
        break;
      }
    }
    
    return tradeIds;
  }

  /**
   * 各取引に対応する返品を一括取得する。有効なもののみ
   */
  private void addReturnings() {
    if (log.isTraceEnabled()) log.trace("getReturnings");
    // With no listed trades there is nothing to return against, so the query is skipped entirely.
    if (tradeIds.size() == 0) return;
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    // Selects trades whose ctd_return_trade_id is one of the listed trades and that have
    // ctd_valid=1. Each one becomes a ReturnEntry.
    CustomerTrade[] recs = tradeStore.getRecordsWithParams(
        (ProgressTracker)null, "ctd_return_trade_id in ([) "+
        " and ctd_valid=1", 
        new Object[] {tradeIds.toArray()});
    for (CustomerTrade rec: recs) {
      slotList.add(new ReturnEntry(rec));
    }    
  }

  /** 締め番号と顧客に該当する消し込みを持つ入金データを取得する */
  private void addReceivings() {
    if (log.isTraceEnabled()) log.trace("getReceivings ...");
    CustomerReceiving.Store recStore = session.getStore(CustomerReceiving.class);
    // A receiving qualifies if any of its allocations is in this close, is against a trade of the
    // target customer, and that trade has a recovery method with rmd_no_debt_note=0. The receiving
    // itself must have a customer and crc_on_sales=0. Because the match is on the trade's
    // customer, a receiving paid by a different customer can qualify. The group by returns each
    // receiving once, even when it has several matching allocations.
    CustomerReceiving recs[] = recStore.queryRecords((ProgressTracker)null, 
        "select R.f_id from gs_cust_receiving R"
        +" left outer join gs_cust_pay_alloc A on A.cpa_cust_receiving_id=R.f_id"
        +" left outer join gs_cust_trade T on T.f_id=A.cpa_cust_trade_id"
        +" left outer join gs_recovery_method RMD on RMD.f_id=ctd_recovery_method_id"
        + " where A.cpa_close_number=" + closeNumber
        + " and T.ctd_customer_id=" + customerId
        + " and T.ctd_recovery_method_id is not null" + 
        " and R.crc_customer_id is not null" +
        " and R.crc_on_sales = 0" +
        " and rmd_no_debt_note=0" + 
        " group by R.f_id"
        );
    for (CustomerReceiving rec: recs) {
      // A receiving paid by the target customer becomes a SharedReceivingEntry, and one paid by
      // another customer becomes a ReceivingFromOther.
      if (rec.crc_customer_id.equals(customerId)) {
        slotList.add(new SharedReceivingEntry(rec));
      } else {
        slotList.add(new ReceivingFromOther(rec));  
      }
      
    }
  }

  /** 他の顧客の入金が対象顧客の売掛に充当されたもの。 */
  private class ReceivingFromOther extends ReceivingEntry {

    private ReceivingFromOther(CustomerReceiving receiving) {
      super(receiving);
    }

    @Override
    public String getMemo() {
      StringBuilder buf = new StringBuilder();
      buf.append (super.getMemo());
      buf.append ("(" + receiving.getCustomer() + "様より");
      // If the whole net amount went to this customer, the memo only names the payer. Example: net
      // 10000 with 6000 allocated here appends the "portion allocated" text followed by 6000.
      if (receiving.getNetAmount().equalsAmount(receivedAmount)) {
        buf.append (")");
      } else {
        buf.append ("入金のうち充当分 " + receivedAmount.toString() + ")");
      }
      return buf.toString();
    }
  }
  
  /** 対象顧客の入金。一部が他の顧客の売掛に充当されている場合もある。 */
  private class SharedReceivingEntry extends ReceivingEntry {

    /**
     * この入金データに対する売掛精算先顧客一覧。
     * 売掛精算先が対象顧客のものは含まれない。
     */
    private Set<Long> customerIds = new HashSet<Long>();
    
    private SharedReceivingEntry(CustomerReceiving receiving) {
      super (receiving);
      
      // この入金データに対する売掛精算先リストを作成
      for (PayAllocation payAlloc: payAllocs) {
        CustomerTrade trade = payAlloc.getTrade();
        // Allocations to the target customer are skipped, so only other customers are collected.
        // The set keeps each customer once even if several of their trades were paid.
        if (customerId.equals(trade.ctd_customer_id)) continue;
        customerIds.add(trade.ctd_customer_id);
      }
    }

    @Override
    public String getMemo() {
      StringBuilder buf = new StringBuilder();
      buf.append(super.getMemo());
      // The base memo is returned unchanged when the whole net amount, or more, went to the target
      // customer. Example: net 10000 with 7000 received here appends 3000 and the names of the
      // other customers.
      if (receiving.getNetAmount().equalsAmount(receivedAmount)) return buf.toString();
      if (receiving.getNetAmount().compareTo(receivedAmount) < 0) return buf.toString();

      buf.append("うち" + receiving.getNetAmount().subtract(receivedAmount).toString() +"分は、");

      for (Long customerId: customerIds) {
        // Each customer record is loaded separately. Because customerIds is a HashSet, the order
        // of the names is not defined.
        Customer customer = (Customer)session.getRecord(customerId);
        buf.append(customer.getName() +"様 ");
      }
      buf.append("の売掛に充当");
      return buf.toString();
    }
  }

  /** 入金データの内容を表す */
  private abstract class ReceivingEntry extends AccountEntry {

    /** 入金 */
    CustomerReceiving receiving;
    /**
     * 入金によって消し込まれている売掛。
     */
    PayAllocation[] payAllocs;
    /** 入金データによって消し込まれている対象顧客の売掛額の合計 */
    GsMoney receivedAmount = GsMoney.ZERO;
    
    private ReceivingEntry(CustomerReceiving receiving) {
      this.receiving = receiving;
      // A bank transfer carries only a date. Setting the time to 23:59:59 makes it sort after
      // same-day entries that have real times.
      if (receiving.crc_remit_date != null) {
        // 振込の場合は日付のみなので、時刻はその日の最後とする。
        date = receiving.crc_remit_date;
        time = new ETime(23, 59, 59);
      } else {
        // 通常の入金データは、Traceから日時を取得。
        Trace trace = receiving.getTrace();
        date = trace.trc_date;
        time = trace.trc_time;
      }

      // この入金レコードに関連した売掛
      payAllocs = receiving.loadAllocations();
      /**
       * 関連する売掛の内、対象顧客に対するもののみの合計
       */
      for (PayAllocation payAlloc: payAllocs) {
        CustomerTrade trade = payAlloc.getTrade();
        if (customerId.equals(trade.ctd_customer_id)) {
          receivedAmount = receivedAmount.add(payAlloc.cpa_amount);
        }
      }
    }
        
    /** この項目による入金額 */
    @Override
    public GsMoney getReceivedAmount() {
      return receivedAmount;
    }
    
    @Override
    public String getMemo() {
      return "入金 " + receiving.getNetAmount().toString();
    }
  }
  
  /**
   * 取引に対する有効な返品。
   */
  private class ReturnEntry extends AccountEntry {
    private GsMoney salesPrice;
    private GsMoney onSalesReceiving;
    
    private ReturnEntry(CustomerTrade trade) {
      Trace trace = trade.getTrace();
      date = trace.trc_date;
      time = trace.trc_time;
      this.salesPrice = trade.ctd_sales_price;
      this.onSalesReceiving = trade.ctd_on_sales_receiving;
    }

    @Override
    public String getMemo() {
      StringBuilder buf = new StringBuilder();
      buf.append("返品");
      if (salesPrice != onSalesReceiving) {
        buf.append("（返品商品額：" + salesPrice.negate().toString() +
            "、返金金額：" + onSalesReceiving.negate().toString());
        
      }
      return "返品";
    }

    @Override
    public GsMoney getSalesAmount() {
      // The sales column shows the return's on-sales receiving negated. For example, a stored
      // -3000 shows as 3000. The received amount stays zero from the base class.
      return onSalesReceiving.negate();
    }
  }

  /** 掛売項目 */
  private final class SalesEntry extends AccountEntry {
    private GsMoney salesPrice;
    private GsMoney onSalesReceiving;
    
    private SalesEntry(CustomerTrade trade) {
      Trace trace = trade.getTrace();
      date = trace.trc_date;
      time = trace.trc_time;
      this.salesPrice = trade.ctd_sales_price;
      this.onSalesReceiving = trade.ctd_on_sales_receiving;
    }
    
    @Override
    public String getMemo() {
      // 内金がある場合はその額を付ける
      if (onSalesReceiving.isZero()) {
        return "掛売";
      }
      return "掛売（内金:" + onSalesReceiving .toString() + "）";
    }

    @Override
    public GsMoney getSalesAmount() {
      // The sales column shows the full sales price, and getReceivedAmount reports the deposit
      // taken at sale time, so both sides of a partially prepaid sale appear on one line.
      return salesPrice;
    }

    @Override
    public GsMoney getReceivedAmount() {
      return onSalesReceiving;
    }
  }
  
  /**
   * 台帳上のエントリ
   * 
   */
  public abstract class AccountEntry implements Comparable<AccountEntry> {
    /** 日付 */
    EDate date;
    /** 時刻 */
    ETime time;

    /**
     * Orders entries by date and then by time of day. Both fields must be set, because a null date
     * or time throws here.
     */
    public int compareTo(AccountEntry that) {
      int r = date.compareTo(that.date);
      if (r != 0) return r;
      return time.compareTo(that.time);
    }
    
    /** 日付を返す */
    public EDate getDate() {
      return date;
    }

    /** メモを返す */
    public String getMemo() {
      return "";
    }

    public GsMoney getSalesAmount() {
      return GsMoney.ZERO;
    }

    public GsMoney getReceivedAmount() {
      return GsMoney.ZERO;
    }
  }
}
