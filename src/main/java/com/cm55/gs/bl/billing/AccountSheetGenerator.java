/*
 * Gathers one period's billing figures for a set of candidate customers up to a closing date, then
 * writes debit notes from them. The constructor runs four loaders. Each loader queries the
 * database and builds a per-customer map: new credit trades, reconciled payments, returns and
 * refunds, and fixed receivables. The customer ids from all four maps are then merged into one
 * set. createBinder later reads those maps to insert a binder and one debit note per customer,
 * closes trades and allocations under a new close number, and attaches a report print to each
 * note, all under one save point. The static assignDefaultRecoveryMethod works on its own and
 * gives a recovery method to valid trades that have none.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.CustomerDnBinder;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.DebitNote;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SavePoint;
import com.cm55.gs.swt.customer.debtnote.AccountSheetReport;
import com.cm55.gs.swt.report.PageNumberingPrinter;
import com.cm55.util.EDate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.cm55.util.ProgressTracker;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 顧客の計算書を全顧客について作成する。
 */
public class AccountSheetGenerator {

  private final static Log log = LogFactory.getLog(AccountSheetGenerator.class);
  
  /** セッション */
  protected Session session;

  /** 顧客範囲 */
  protected Set<Long> candidateCustomers;


  /** 計算書（請求）を出す締め日 */
  protected EDate closingDate;

  /** 今回の請求の対象顧客 */
  public Map<Long, NewCreditInfo> newCredits;
  /**
   * Sum of purchase amounts over all candidate customers' new trades, built up row by row in
   * loadNewTrades.
   */
  public GsMoney newCreditTotal = GsMoney.ZERO;

  /** 今回の取引入金 */
  public Map<Long, ReceivedInfo> receivedInfos;
  /**
   * Sum of every accepted allocation amount in loadReceivedInfo, whether it was booked as old or
   * new.
   */
  public GsMoney receivedTotal = GsMoney.ZERO;

  /** 今回の返品・返金 */
  public Map<Long, ReturnedInfo> returnedInfos;

  /** 今回取引で生じた売掛 */
  public Map<Long, ReceivableInfo> receivableInfos;
  /**
   * Sum of receivable money over all candidate customers; createBinder stores it as the binder's
   * charged total.
   */
  public GsMoney receivableTotal = GsMoney.ZERO;

  /** 各情報に現れる顧客の集合 */
  public Set<Long> allCustomers;

  /** コンストラクタ。 */
  public AccountSheetGenerator(ProgressTracker progressRoot, Session session, Set<Long> candCustSet, EDate closingDate) {
    // The constructor does all the database reads, so the maps and totals are filled before
    // createBinder can run.
    this.session = session;
    this.candidateCustomers = candCustSet;
    this.closingDate = closingDate;
    if (log.isTraceEnabled()) log.trace("GsDNGenerator customers:" + candCustSet.size() + ", closingDate:" + closingDate);

    // 各種取引情報を取得しておく
    ProgressTracker phases = progressRoot.createChild("計算書調査", 5);

    // Order matters: loadNewTrades must run before loadReceivedInfo and loadReturnedInfo, because
    // both split amounts by the newCredits trade ids, and loadReturnedInfo asserts that newCredits
    // is set.
    loadNewTrades(); phases.inc();

    loadReceivedInfo(); phases.inc();

    loadReturnedInfo(); phases.inc();

    loadReceivableInfo(); phases.inc();



    // 顧客集合
    allCustomers = new HashSet<Long>();
    // The union lets a customer with only a payment or a return still get a note, with zero new
    // purchases; the fifth phase step below counts this merge.
    allCustomers.addAll((Collection<? extends Long>) receivedInfos.keySet());
    allCustomers.addAll((Collection<? extends Long>) receivableInfos.keySet());
    allCustomers.addAll((Collection<? extends Long>) newCredits.keySet());
    allCustomers.addAll((Collection<? extends Long>) returnedInfos.keySet());
    phases.inc();
    
    // Marks the caller's tracker as done, not only the five-step child created above.
    progressRoot.done();
  }



  /** 新しい取引があるかを取得する */
  private void loadNewTrades() {
    // The assert allows only one load per instance, because the totals below keep accumulating
    // into fields that are never reset.
    assert (newCredits == null);

    if(log.isTraceEnabled()) log.trace("getNewTradeInfo");
    newCredits = new HashMap<Long, NewCreditInfo>();
    // Selects valid, unclosed (close number 0) trades that have a recovery method and a positive
    // sales price, where the method issues notes and the trace date is on or before closingDate.
    // The WHERE tests on TR and RMD columns drop rows with no matching trace or method, because a
    // null fails those comparisons.
    QueryResult qr = session.query(
        "select CT.ctd_customer_id,CT.f_id,CT.ctd_sales_price "
            + "from gs_cust_trade CT "
            + "left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id "
            + "left outer join gs_recovery_method RMD on ctd_recovery_method_id=RMD.f_id "
            + "where CT.ctd_valid=1 "
            + "and CT.ctd_close_number=0  "
            + "and CT.ctd_recovery_method_id is not null "
            + "and CT.ctd_sales_price > 0 "
            + // 売上金額がマイナスのものは売掛には表示しない
            "and rmd_no_debt_note = 0 "
            + // 「請求書を発行しない」のは除く
            "and TR.trc_date <= ?", closingDate);
    try {
      while (qr.next()) {
        Long customerId = (Long) qr.getObject(0);
        Long tradeId = (Long) qr.getObject(1);
        GsMoney amount = new GsMoney(qr.getInt(2));
        // The customer filter runs in Java, so the query returns rows for every customer and the
        // rows outside the candidate set are discarded here.
        if (!candidateCustomers.contains(customerId)) continue;
        if(log.isTraceEnabled()) log.trace("newCredit " + customerId + "," + tradeId + "," + amount);
        // Example: customer 7 with trades 11 at 500 and 12 at 300 ends with tradeIds {11, 12} and
        // purchaseTotal 800, and newCreditTotal grows by 800.
        NewCreditInfo r = newCredits.get(customerId);
        if (r == null) {
          r = new NewCreditInfo(customerId);
          newCredits.put(customerId, r);
        }
        r.tradeIds.add(tradeId);
        r.purchaseTotal = r.purchaseTotal.add(amount);
        newCreditTotal = newCreditTotal.add(amount);
      }
    } finally {
      qr.close();
    }
    if(log.isTraceEnabled()) log.trace("getNewTrade " + newCredits.size() + "," + newCreditTotal);
  }

  /** 入金情報を取得する */
  private void loadReceivedInfo() {
    if(log.isTraceEnabled()) log.trace("getReceivedInfo ...");
    receivedInfos = new HashMap<Long, ReceivedInfo>();
    StringBuilder buf = new StringBuilder();
    // Picks unclosed allocations with a positive amount, whose receiving is reconciled and whose
    // trade has a customer. There is no date condition, unlike the trade queries.
    buf.append("select ctd_customer_id,cpa_cust_trade_id,cpa_amount,crc_on_sales from gs_cust_pay_alloc CPA");
    buf.append(" left outer join gs_cust_receiving CRC on CRC.f_id=cpa_cust_receiving_id");
    buf.append(" left outer join gs_cust_trade CTD on CTD.f_id=cpa_cust_trade_id");
    buf.append(" where cpa_close_number=0");
    buf.append(" and ctd_customer_id is not null"); // 得意先が指定されているもの
    buf.append(" and crc_state=" + CustomerReceiving.ReceivingState.RECONCILED.ordinal()); // 消し込み済みのもの
    buf.append(" and cpa_amount>0"); // マイナスは対象外
    QueryResult qr = session.query(buf.toString());
    try {
      while (qr.next()) {
        Long customerId = (Long) qr.getObject(0);
        Long tradeId = (Long) qr.getObject(1);
        GsMoney amount = new GsMoney(qr.getInt(2));
        boolean onSales = qr.getInt(3) != 0; // 売上時に設定されたか
        // Loads each allocated trade to skip those whose recovery method suppresses notes; trades
        // with no method set are kept.
        CustomerTrade custTrade = (CustomerTrade) session.getRecord(tradeId);
        if (custTrade.ctd_recovery_method_id != null && custTrade.getRecoveryMethod().rmd_no_debt_note)
          continue;
        if (!candidateCustomers.contains(customerId)) continue;

        NewCreditInfo newCreditInfo = newCredits.get(customerId);
        // An allocation recorded at the time of sale counts only if its trade is one of this
        // period's new trades for the customer. Otherwise the row is skipped entirely and adds
        // nothing to receivedTotal.
        if (onSales) {
          if (newCreditInfo == null || !newCreditInfo.tradeIds.contains(tradeId)) {
            if(log.isTraceEnabled()) log.trace("onSales ignored");
            continue;
          }
        }
        ReceivedInfo r = receivedInfos.get(customerId);
        if (r == null) {
          r = new ReceivedInfo(customerId);
          receivedInfos.put(customerId, r);
        }
        // The trade id is recorded whether the amount is booked as old or new, so the note's
        // report lists every paid trade.
        r.tradeIds.add(tradeId);

        // Example: a customer whose new trades are {11} and who has allocations of 200 to trade 11
        // and 100 to older trade 5 gets newAmount 200 and oldAmount 100. A customer with no new
        // trades gets everything in oldAmount.
        if (newCreditInfo == null) {
          if(log.isTraceEnabled()) log.trace("add to oldCredit:" + amount);
          r.oldAmount = r.oldAmount.add(amount);
        } else {
          if(log.isTraceEnabled()) log.trace("add to newCredit:" + amount);
          // 今回の新規取引に対する入金か否かで振り分ける
          if (newCreditInfo.tradeIds.contains(tradeId)) {
            r.newAmount = r.newAmount.add(amount);
          } else {
            r.oldAmount = r.oldAmount.add(amount);
          }
        }
        receivedTotal = receivedTotal.add(amount);
      }
    } finally {
      qr.close();
    }
    if(log.isTraceEnabled()) {
      log.trace("getReceivedInfo " + receivedInfos.size() + "," + receivedTotal);
      for (Long id : receivedInfos.keySet())
        log.trace(" " + id + ", " + receivedInfos.get(id));
    }
  }


  /** 返品情報を取得する */
  protected void loadReturnedInfo() {
    assert (newCredits != null);
    if(log.isTraceEnabled()) log.trace("getReturnedInfo");
    // Pairs each unclosed, valid return trade (RET) with the valid original trade (ORG) it refers
    // to. The original's recovery method must issue notes. The left join to allocations adds the
    // refund paid on the return trade, giving one row per allocation, or a null refund if there is
    // none.
    QueryResult qr = session
        .query("select RET.ctd_customer_id, RET.f_id,ORG.f_id,RET.ctd_sales_price,cpa_amount"
            + "  from gs_cust_trade RET "
            + " left outer join gs_cust_trade ORG on RET.ctd_return_trade_id=ORG.f_id"
            + " left outer join gs_recovery_method RMD on ORG.ctd_recovery_method_id=RMD.f_id"
            + " left outer join gs_cust_pay_alloc CPA on cpa_cust_trade_id=RET.f_id"
            + " where RET.ctd_close_number=0" + " and RET.ctd_valid=1" + " and ORG.ctd_valid=1"
            + " and ORG.ctd_recovery_method_id is not null" + " and rmd_no_debt_note = 0");

    returnedInfos = new HashMap<Long, ReturnedInfo>();
    try {
      while (qr.next()) {
        Long customerId = (Long) qr.getObject(0);
        if (!candidateCustomers.contains(customerId)) continue;
        Long returnTradeId = (Long) qr.getObject(1);
        Long originId = (Long) qr.getObject(2);
        Number goodsAmount = qr.getNumber(3);
        Number payBack = qr.getNumber(4);
        GsMoney returnAmount = GsMoney.ZERO;
        // The sign is flipped so that, for example, a stored sales price of -300 becomes a return
        // amount of 300; a null column leaves the amount at zero.
        if (goodsAmount != null)
          returnAmount = new GsMoney(-goodsAmount.intValue());
        GsMoney refundAmount = GsMoney.ZERO;
        if (payBack != null)
          refundAmount = new GsMoney(-payBack.intValue());
        // Rows where both the return and the refund come to zero, including when both columns are
        // null, create no entry for the customer.
        if (returnAmount.isZero() && refundAmount.isZero())
          continue;
        ReturnedInfo info = returnedInfos.get(customerId);
        if (info == null) {
          info = new ReturnedInfo();
          returnedInfos.put(customerId, info);
        }
        // The original trade id is recorded, not the return trade id, so the report shows the
        // trade that was returned.
        info.tradeIds.add(originId);

        // 元取引が今回の新規取引か否かで振り分ける
        NewCreditInfo newCreditInfo = newCredits.get(customerId);
        // The amounts count as new only when the original trade is among this period's new trades
        // for the customer; otherwise, including when the customer has no new trades, they count
        // as old.
        if (newCreditInfo != null && newCreditInfo.tradeIds.contains(originId)) {
          info.newReturn = info.newReturn.add(returnAmount);
          info.newRefund = info.newRefund.add(refundAmount);
        } else {
          info.oldReturn = info.oldReturn.add(returnAmount);
          info.oldRefund = info.oldRefund.add(refundAmount);
        }
      }
    } finally {
      qr.close();
    }
    return;
  }

  /** 売掛情報を取得する。 */
  private void loadReceivableInfo() {
    if(log.isTraceEnabled()) log.trace("getReceivableInfo");
    receivableInfos = new HashMap<Long, ReceivableInfo>();
    // Selects trades in FIXED state with positive receivable money, a note-issuing recovery method
    // and a trace date on or before closingDate. Unlike loadNewTrades, there is no test on close
    // number or validity.
    QueryResult qr = session
        .query("select CT.ctd_customer_id, CT.f_id, CT.ctd_receivable_money"
            + " from gs_cust_trade CT"
            + " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"
            + " left outer join gs_recovery_method RMD on RMD.f_id=ctd_recovery_method_id"
            + " where CT.ctd_trade_state=" + CustomerTrade.TradeState.FIXED.ordinal()
            + " and CT.ctd_receivable_money > 0"
            + " and rmd_no_debt_note=0"
            + " and TR.trc_date <= ?", closingDate);
    try {
      while (qr.next()) {
        Long customerId = (Long) qr.getObject(0);
        Long tradeId = (Long) qr.getObject(1);
        GsMoney amount = new GsMoney(qr.getInt(2));
        if (!candidateCustomers.contains(customerId)) continue;
        ReceivableInfo r = receivableInfos.get(customerId);

        if (r == null) {
          r = new ReceivableInfo(customerId);
          receivableInfos.put(customerId, r);
        }
        r.tradeIds.add(tradeId);
        // chargeTotal becomes the note's new charge in createNote, which is the figure the note's
        // arithmetic check compares against.
        r.chargeTotal = r.chargeTotal.add(amount);
        receivableTotal = receivableTotal.add(amount);
      }
    } finally {
      qr.close();
    }
    if(log.isTraceEnabled()) log.trace("getReceivableInfo " + receivableInfos.size() + ",  " + receivableTotal);
  }


  /** 請求書およびその明細などを作成する。 */
  public void createBinder(ProgressTracker progressInfo, Trace trace) {
    if(log.isTraceEnabled()) log.trace("create");
    // All inserts, note writes and close operations below belong to this save point and are
    // committed together at the end.
    SavePoint savept = session.setSavePoint();
    try {
      ProgressTracker array = progressInfo.createChild(null, 5);

      // バインダーを作成する
      ProgressTracker binderProgress = array.createChild("バインダ作成", 1);
      CustomerDnBinder.Store binderStore = session.getStore(CustomerDnBinder.class);
      // Example: if the highest existing close number is 41, this run uses 42, and the same number
      // is stamped on the binder, the closed trades and the closed allocations.
      int closeNumber = binderStore.getMaxCloseNumber() + 1; // 次の締め番号
      CustomerDnBinder binder = binderStore.newRecord();
      binder.cdb_close_number = closeNumber;
      binder.cdb_trace_id = trace.f_id;
      binder.cdb_closed_date = closingDate;
      // Receivable customers are always a subset of allCustomers, because of the union in the
      // constructor. Example: 10 customers in all, 6 with receivables, gives 6 chargeables and 4
      // non-chargeables.
      binder.cdb_chargeables = receivableInfos.size();
      binder.cdb_non_chargeables = allCustomers.size() - binder.cdb_chargeables;
      binder.cdb_charged_total = receivableTotal;
      binder.insert(null);
      binderProgress.done();

      // 請求書および明細書を作成
      ProgressTracker customerProgress = array.createChild("計算書作成", allCustomers.size());
      for (Long customerId : allCustomers) {
        customerProgress.inc();
        // The loaders can put a null customer id into the maps, which then reaches this set
        // through the union, so that entry is skipped here.
        if (customerId == null)
          continue; // 得意先ID未定のものは対象外
        // The notes are built from the maps loaded at construction. This must happen before the
        // close operations below, which mark the same trades and allocations with closeNumber.
        createNote(binder, customerId);
      }
      customerProgress.done();
      if(log.isTraceEnabled()) log.trace("end of all customers");

      // 取引締め
      ProgressTracker closeProgress = array.createChild("顧客取引締め操作", 1);
      CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
      // Passes the full customer set and the closing date, so trades are closed for every customer
      // who got a note in this run.
      tradeStore.closeTrades(closeProgress, closeNumber, allCustomers, closingDate);
      closeProgress.done();
      if(log.isTraceEnabled()) log.trace("end of all Trades");


      // 入金が引き当てされた取引の根締めを行う
      ProgressTracker allocationCloseProgress = array.createChild("入金締め操作", 1);
      PayAllocation.PayAllocationStore recStore = session.getStore(PayAllocation.class);
      recStore.closeAllocations(allocationCloseProgress, closeNumber, allCustomers, closingDate);
      allocationCloseProgress.done();
      if(log.isTraceEnabled()) log.trace("end of all Receiving");

      if(log.isTraceEnabled()) log.trace("creating JasperReport");
      // Reads back the notes inserted by createNote. Each note's data carries the targetTrades set
      // stored there, which the report uses.
      DebitNote[] notes = binder.getBinders();
      ProgressTracker noteCounter = array.createChild("レポート作成", notes.length);
      for (DebitNote rec : notes) {
        noteCounter.inc();
        DebitNote.Data data = rec.getData();
        try {
          PageNumberingPrinter printBinder = new PageNumberingPrinter(true);
          data.reportPrint = new AccountSheetReport(this.session, rec, data.targetTrades).createPrint();
          if(log.isTraceEnabled()) log.trace("reportPrint "  + data.reportPrint.getPages().size());

          printBinder.addPrint(data.reportPrint);
          printBinder.resetCounter();
        } catch (Exception ex) {
          ex.printStackTrace();
          // Any report failure is wrapped in DbException and leaves the loop, so the commit below
          // is not reached.
          throw new DbException(ex);
        }
        // The data now holds the generated print, and write stores it on the already inserted
        // note.
        rec.setData(data);

        rec.write(null);
      }
      noteCounter.done();

      savept.commit();
    } finally {
      savept.rollback();
    }

  }

  /** 請求書を作成する。 */
  protected void createNote(CustomerDnBinder binder, Long customerId) {

    if (log.isTraceEnabled()) {
      CustomerInfo info = CustomerInfo.find(session, customerId);
      log.trace("create " + info.name + ", " + customerId + " ===========================");
    }
    
    NewCreditInfo newCreditInfo = newCredits.get(customerId);// 新規取引に関する情報

    // 入金
    ReceivedInfo receivedInfo = receivedInfos.get(customerId);

    // 売掛
    ReceivableInfo receivableInfo = receivableInfos.get(customerId);
    DebitNote.DebitNoteStore noteStore = session.getStore(DebitNote.class);

    // 以前の請求書があるか
    DebitNote previous = null;
    // The highest note id for the customer, used only for the comparison below.
    QueryResult qr = session.query("select max(f_id) from gs_cust_debit_note where cdn_customer_id=" + customerId);
    Long oldMaxId = null;
    try {
      qr.next();
      oldMaxId = (Long) qr.getObject(0);
    } finally {
      qr.close();
    }

    Long newMaxId = null;
    // The customer's latest note by trace date and time. This is the one actually used as the
    // previous note.
    qr = session.query("select first 1 CDN.f_id from gs_cust_debit_note CDN left outer join gs_trace TRC "
            + "on TRC.f_id=cdn_trace_id where cdn_customer_id=" + customerId
            + " order by trc_date desc, trc_time desc");
    try {
      if (qr.next()) {
        newMaxId = (Long) qr.getObject(0);
      }
    } finally {
      qr.close();
    }

    // If the latest note by date is not the one with the highest id, this only prints to stderr;
    // the latest note by date is still used.
    if (newMaxId != null) {
      if (!newMaxId.equals(oldMaxId)) {
        System.err.println("??? " + newMaxId + ", " + oldMaxId);
      }
      previous = noteStore.getById(newMaxId);
    }

    // 新規作成
    DebitNote rec = noteStore.newRecord();
    rec.cdn_trace_id = binder.cdb_trace_id;
    rec.cdn_binder_id = binder.f_id;
    rec.cdn_customer_id = customerId;

    // 前回の請求残
    if (previous != null) { // 以前のレポートがある場合
      // The previous note's new charge is carried over as this note's old charge. A customer's
      // first note keeps the record's default value.
      rec.cdn_old_charge = previous.cdn_new_charge;
    }

    // Collects the ids of every trade that this note's figures came from: paid, new, receivable
    // and returned originals.
    Set<Long> targetTrades = new HashSet<Long>(); // 取引ID
    if(log.isTraceEnabled()) log.trace("receivedInfo " + receivedInfo);

    // 当月入金
    if (receivedInfo != null) {
      rec.cdn_old_received = receivedInfo.oldAmount;
      rec.cdn_new_received = receivedInfo.newAmount;
      targetTrades.addAll(receivedInfo.tradeIds);
    }

    // 当月新規取引
    if (newCreditInfo != null) {
      rec.cdn_new_purchase = newCreditInfo.purchaseTotal;
      targetTrades.addAll(newCreditInfo.tradeIds);
    }

    // 今回の売掛
    if (receivableInfo != null) {
      rec.cdn_new_charge = receivableInfo.chargeTotal;
      targetTrades.addAll(receivableInfo.tradeIds);
    }

    // 返品関係
    ReturnedInfo returnedInfo = returnedInfos.get(customerId);
    if (returnedInfo != null) {
      rec.cdn_old_return = returnedInfo.oldReturn;
      rec.cdn_old_refund = returnedInfo.oldRefund;
      rec.cdn_new_return = returnedInfo.newReturn;
      rec.cdn_new_refund = returnedInfo.newRefund;
      targetTrades.addAll(returnedInfo.tradeIds);
    }
    
    if(log.isTraceEnabled()) log.trace("targetTrades " + targetTrades.size());

    // 帳票表示用の情報を取得して保存する
    DebitNote.Data data = rec.getData();
    // targetTrades is put into the note data before insert, so createBinder can later build the
    // report from it.
    data.targetTrades = targetTrades;
    rec.setData(data);    
    rec.insert(null); // 格納する

    
    // 計算結果をチェック
    GsMoney calcCharge =
        rec.cdn_old_charge.subtract(rec.getReceived())
          .subtract(rec.getReturned())
          .add(rec.getRefunded())
          .add(rec.cdn_new_purchase);
    
    // Check: new charge = old charge - received - returned + refunded + new purchase. Example:
    // 1000 - 600 - 100 + 50 + 400 = 750. A mismatch is only printed to stderr; the note stays
    // inserted.
    if (calcCharge.compareTo(rec.cdn_new_charge) != 0) {
      Customer customer = (Customer) session.getRecord(customerId);
      System.err.println("＊＊＊プログラムエラー：請求額検算があいません＊＊＊ 計算上の請求額：" + calcCharge);
      System.err.println(" " + customer.cst_code + " " + customer.getName());
      System.err.println(" 前月請求：" + rec.cdn_old_charge);
      System.err.println(" 入金額：" + rec.getReceived());
      System.err.println(" 繰越額：" + rec.getTotalReceived());
      System.err.println(" 今月御買上：" + rec.cdn_new_purchase);
      System.err.println(" 返品額：" + rec.getReturned());
      System.err.println(" 返金額：" + rec.getRefunded());
      System.err.println(" 今回請求：" + rec.cdn_new_charge);
    }
  }

  /** 回収方法が未設定の伝票に回収方法を適用する。 */
  public static void assignDefaultRecoveryMethod(Session session) {
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    // Valid trades with no recovery method, each mapped from its id to its sales price.
    CustomerTrade[] trades = tradeStore.select(null,
      "ctd_recovery_method_id is null and ctd_valid=1"); // 回収方法が設定されていないもの
    Map<Long,GsMoney> tradeMap = new HashMap<Long,GsMoney>();
    for (CustomerTrade trade: trades) {
      tradeMap.put(trade.f_id, trade.ctd_sales_price);
    }
    
    StringBuilder buf = new StringBuilder();
    // The crc_on_sales and crc_state tests sit in the ON clause of the join to T. For allocations
    // without an on-sales, reconciled receiving, T.f_id comes back null, and those rows are
    // skipped below.
    buf.append("select T.f_id,A.cpa_amount from gs_cust_pay_alloc A");
    buf.append(" left outer join gs_cust_receiving R on R.f_id=A.cpa_cust_receiving_id");
    buf.append(" left outer join gs_cust_trade T on T.f_id=A.cpa_cust_trade_id");
    buf.append(" and R.crc_on_sales=1"); // 売上時
    buf.append(" and R.crc_state=" + CustomerReceiving.ReceivingState.RECONCILED.ordinal()); // 消し込み済み

    QueryResult qr = session.query(buf.toString());
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        if (id == null) continue;
        GsMoney amount = new GsMoney(qr.getInt(1));
        GsMoney value = tradeMap.get(id);
        if (value == null) continue;
        // Example: a trade priced 1000 with on-sales allocations of 400 and 600 drops to zero and
        // is removed, so it keeps no method. With only the 400, 600 remains and the trade gets a
        // method.
        value = value.subtract(amount);
        assert(!value.isNegative());
        if (value.isZero()) tradeMap.remove(id);
        else tradeMap.put(id, value);
      }
    } finally {
      qr.close();
    }
    
    // Returning here means the recovery method store is not read when nothing needs a method.
    if (tradeMap.size() == 0) return;
    
    RecoveryMethod.RecoveryMethodStore methodStore = session.getStore(RecoveryMethod.class);
    RecoveryMethod methods[] = methodStore.selectAll(null);
    
    
    for (Long id: tradeMap.keySet()) {
      CustomerTrade trade = tradeStore.getById(id);
      // Every remaining trade gets the first recovery method returned by selectAll.
      trade.ctd_recovery_method_id = methods[0].f_id;
      trade.write(null);
    }
    // Commits directly on the session rather than through a save point, so the caller's pending
    // work is committed as well.
    session.commit();
  }

  // 新規取引情報
  private static class NewCreditInfo {
    private final Long customerId;
    /**
     * Ids of the customer's new trades this period. loadReceivedInfo and loadReturnedInfo check
     * them to split amounts into new and old.
     */
    private Set<Long> tradeIds;
    private GsMoney purchaseTotal = GsMoney.ZERO;

    private NewCreditInfo(Long customerId) {
      this.customerId = customerId;
      tradeIds = new HashSet<Long>();
    }
  }

  // 入金情報
  private static class ReceivedInfo {
    private final Long customerId;
    private Set<Long> tradeIds;
    /**
     * oldAmount holds payments toward earlier trades, and newAmount holds payments toward this
     * period's new trades.
     */
    private GsMoney oldAmount = GsMoney.ZERO;
    private GsMoney newAmount = GsMoney.ZERO;

    private ReceivedInfo(Long customerId) {
      this.customerId = customerId;
      tradeIds = new HashSet<Long>();
    }
    
    @Override
    public String toString() {
      return "ReceivedInfo oldAmount:" + oldAmount + ", newAmount:" + newAmount;
    }
  }

  // 返品情報
  private static class ReturnedInfo {
    /**
     * Holds original trade ids. The old and new amounts depend on whether each original is among
     * the customer's new trades.
     */
    private Set<Long> tradeIds = new HashSet<Long>();
    private GsMoney oldReturn = GsMoney.ZERO;
    private GsMoney oldRefund = GsMoney.ZERO;
    private GsMoney newReturn = GsMoney.ZERO;
    private GsMoney newRefund = GsMoney.ZERO;
  }

  // 売掛情報
  private static class ReceivableInfo {
    private final Long customerId;
    private Set<Long> tradeIds;
    /**
     * Total of positive receivable money for the customer's fixed trades up to the closing date.
     */
    private GsMoney chargeTotal = GsMoney.ZERO;

    private ReceivableInfo(Long customerId) {
      this.customerId = customerId;
      tradeIds = new HashSet<Long>();
    }    
  }
}
