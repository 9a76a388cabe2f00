/*
 * Maps a row linking one customer receiving to one customer trade, holding the allocated amount, a
 * trace and a close number, where close number 0 means the allocation is not yet closed. The store
 * adds lookups by trade or receiving, insertion, and deletion by trace date. It also has closing
 * and reopening, which change cpa_close_number on allocations and then call updateCloseCount once
 * for each affected receiving, all within one transaction. The schema builds a join graph from an
 * allocation to its trace, staff, person, receiving, pay method and the receiving's customer. It
 * can be narrowed to the allocations of one trade together with that trade's returns.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.join.JoinGraph;
import com.cm55.gs.orm.join.JoinNode;
import com.cm55.gs.orm.join.JoinParent;
import com.cm55.gs.orm.join.JoinRelation;
import com.cm55.gs.orm.join.JoinSchema;
import com.cm55.gs.orm.join.node.RootNode;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 顧客の入金データと、その入金が消し込んでいる顧客取引との対応（消し込み）。
 * 金額は返金の場合マイナスになる。
 */
@TableMapping(tableName = "gs_cust_pay_alloc", keyClass = PayAllocation.PayAllocationStore.class//
      , primaryKeys = "0:cpa_cust_receiving_id,cpa_cust_trade_id", sequenceName = "cpa")
public class PayAllocation extends Record {

  private static final Logger log = LogFactory2.getLogger(PayAllocation.class);

  /////////////////////////////////////////////////////////
  //
  // データ
  //
  /////////////////////////////////////////////////////////

  /** トレース */
  @Column(refClass = Trace.class, comment = "トレース")
  public Long cpa_trace_id;

  /** 顧客の入金データのレコードID */
  @Column(refClass = CustomerReceiving.class, comment = "顧客の入金データID")
  public Long cpa_cust_receiving_id;

  /** 金額（返金の場合はマイナス） */
  @Column(comment = "金額（返金の場合はマイナス）", type = Integer.class)
  public GsMoney cpa_amount;

  /** 消し込み対象の顧客取引ID。常に設定される。 */
  @Column(refClass = CustomerTrade.class, comment = "消し込み対象顧客取引ID。取引ごとに消し込みが行われるので常に設定される。")
  public Long cpa_cust_trade_id;

  /** 締め番号 */
  @Column(comment = "締め番号")
  public int cpa_close_number;

  @Override
  public String toString() {
    return "amount:" + cpa_amount;
  }

  public Trace getTrace() {
    // Each getter resolves its id column through findById, so every call may load another record.
    return (Trace) findById(cpa_trace_id);
  }

  public CustomerReceiving getReceiving() {
    return (CustomerReceiving) findById(cpa_cust_receiving_id);
  }
    
  public CustomerTrade getTrade() {
    return (CustomerTrade) findById(cpa_cust_trade_id);
  }

  //////////////////////////////////////////////////////////////
  //
  // 取得
  //
  ///////////////////////////////////////////////////////////////

  public static class PayAllocationStore extends RecordStore<PayAllocation> {

    public PayAllocationStore(Session session, EntityMapping em) {
      super(session, em);
    }

    public PayAllocation[] listByTradeId(Long trade_id) {
      // Unlike findByTradeId, this query applies no sort, so the order of the results is not fixed
      // here.
      return queryRecords((ProgressTracker) null, "select f_id from gs_cust_pay_alloc where cpa_cust_trade_id="+trade_id);
    }
    
    /**
     * 消込を追加する。
     */
    public void insertAllocation(Long trace_id, Long receiving_id, GsMoney amount, Long trade_id) {
      // cpa_close_number is left at its default of 0, so a newly inserted allocation starts out
      // unclosed and will be picked up by the next closeAllocations.
      PayAllocation alloc = newRecord();
      alloc.cpa_trace_id = trace_id;
      alloc.cpa_cust_receiving_id = receiving_id;
      alloc.cpa_amount = amount;
      alloc.cpa_cust_trade_id = trade_id;
      alloc.insert(null);
    }

    // 指定された取引に対する消し込みを得る。
    public PayAllocation[] findByTradeId(Long id) {
      return sortByField("f_id", getRecordsWhere(null, "cpa_cust_trade_id="+id));
    }

    // 指定された入金データに対する消し込みを得る。
    public PayAllocation[] findByReceivingId(Long id) {
      return sortByField("f_id", getRecordsWhere(null, "cpa_cust_receiving_id="+id));
    }

    ////////////////////////////////////////////////////
    //
    // 締め
    //
    ////////////////////////////////////////////////////

    /**
     * 指定日付以前の取引に対する未締めの消込に指定された締め番号を設定する。
     * 対象顧客が指定されている場合は、その顧客の取引に対する消込のみ締め番号を設定する。
     * 
     * @param progressInfo
     * @param closeNumber
     * @param targetCustomers 対象顧客ID。nullの場合は全顧客
     * @param closingDate
     */
    public void closeAllocations(//
        ProgressTracker progressInfo, int closeNumber, Set<Long> targetCustomers, EDate closingDate) {

      // Progress is split into two phases: first marking allocations, then refreshing the
      // receivings they belong to.
      ProgressTracker progressArray = progressInfo.createChild(null, 2);

      Transaction savept = session.beginTransaction();
      try {

        // 締め番号を設定した消込の入金データID。後段で入金データの締め回数を更新するために用いる
        HashSet<Long> affectedReceivings = new HashSet<Long>();

        // 対象消込一覧
        PayAllocation[] recs = queryRecordsWithParams(null, //
            "select PA.f_id"//
                +" from gs_cust_pay_alloc PA"//
                +" left outer join gs_cust_trade CT on CT.f_id=PA.cpa_cust_trade_id"
                +" left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"
                +" where CT.ctd_customer_id is not null " //
                +" and PA.cpa_close_number=0" //
                +" and TR.trc_date <= ?",
                new Object[] {closingDate});

        ProgressTracker payCounter = progressArray.createChild(null, recs.length);
        for (PayAllocation rec : recs) {
          payCounter.inc();
          assert rec.cpa_close_number == 0;
          // With a non-null set, only allocations on trades of the listed customers are closed.
          // Each check loads the trade through getTrade.
          if (targetCustomers == null || targetCustomers.contains (rec.getTrade().ctd_customer_id)) {
            rec.cpa_close_number = closeNumber;
            rec.write(null);
            // A receiving may have several allocations. The set makes sure updateCloseCount runs
            // only once for each receiving.
            affectedReceivings.add(rec.cpa_cust_receiving_id);
          }
        }
        payCounter.done();
        // 締番集計
        ProgressTracker updateCounter = progressArray.createChild(null, affectedReceivings.size());
        for (Long recId: affectedReceivings) {
          updateCounter.inc();
          CustomerReceiving rec = (CustomerReceiving) session.getRecord(recId);
          rec.updateCloseCount();
        }
        updateCounter.done();
        savept.commit();
      } finally {
        // The finally block runs rollback on every exit, so an exception thrown before commit does
        // not end the method with the transaction still open.
        savept.rollback();
      }
    }

    /*
     * 指定された締め番号の消込を未締め状態に戻す。
     * 
     * @param closeNumber
     */
    public void reopenCloseNumber(int closeNumber) {
      Transaction savept = session.beginTransaction();
      try {
        // 締め番号を外した消込の入金データID。後段で入金データの締め回数を更新するために用いる
        HashSet<Long> affectedReceivings = new HashSet<Long>();

        // Every allocation carrying this close number is reset to 0, whatever its customer or
        // date. Their receivings are then recounted, just as in closeAllocations.
        PayAllocation[] recs = getRecordsWhere(null, "cpa_close_number="+closeNumber);
        for (PayAllocation rec : recs) {
          rec.cpa_close_number = 0;
          rec.write(null);
          affectedReceivings.add(rec.cpa_cust_receiving_id);
        }

        // 締番集計
        for (Long receivingId : affectedReceivings) {
          CustomerReceiving customerReceiving = (CustomerReceiving) session.getRecord(receivingId);
          customerReceiving.updateCloseCount();
        }
        savept.commit();
      } finally {
        savept.rollback();
      }
    }

    /**
     * トレース日付が指定した日付より前のすべての消込を削除する。
     * @param date2
     */
    public void deleteBefore(EDate date2) {
      if (log.isTraceEnabled()) log.trace("deleteAllBefore "+date2);
      Transaction savept = session.beginTransaction();
      try {

        // The filter uses the allocation's own trace date, not the trade's, and compares with a
        // strict less-than. An allocation with no matching trace has a null trc_date, so it fails
        // the where clause and is kept.
        Set<Long> cpaIds = session.queryIdSet(//
            "select CPA.f_id from gs_cust_pay_alloc CPA left outer join gs_trace TRC on TRC.f_id=cpa_trace_id where trc_date < ?", date2);
        if (log.isTraceEnabled()) log.trace("count "+cpaIds.size());
        int count = 0;
        for (Long cpaId : cpaIds) {
          PayAllocation cpaData = (PayAllocation) session.getRecord(cpaId);
          // Records are deleted one at a time through session.getRecord and delete. The count is
          // used only for trace logging.
          cpaData.delete(null);
          count++;
          if (log.isTraceEnabled()) log.trace(count+"/"+cpaIds.size());
        }

        savept.commit();

      } finally {
        savept.rollback();
      }
    }

  }

  public static class PayAllocationSchema extends JoinSchema<PayAllocation> {

    /** トレースからの結合 */
    public JoinRelation traceRelation;
    public JoinRelation traceCustomerRelation;
    public JoinRelation traceBankRelation;

    /** 入金データからの結合 */
    public JoinRelation receivingRelation;
    public JoinRelation receivingDepositRelation;

    /** 入金データの顧客 */
    public JoinRelation customerRelation;
    public CustomerInfoTable customerRelationSet;

    public PayAllocationSchema(Session session) {
      super(session, PayAllocation.class);
      // Nodes are listed with each parent before its children. customerRelation hangs off
      // receivingRelation, so it is the receiving's customer, not the trade's.
      graph = new JoinGraph(session,
          new JoinNode[] {
              root = new RootNode<>(PayAllocation.class),

              traceRelation = new JoinRelation<>(Trace.class, (JoinParent)root),
              traceCustomerRelation = new JoinRelation<>(Staff.class, traceRelation),
              traceBankRelation = new JoinRelation<>(Person.class, traceCustomerRelation),

              // PayAllocation -> Receiving
              receivingRelation = new JoinRelation<>(CustomerReceiving.class, (JoinParent)root),
              receivingDepositRelation = new JoinRelation<>(CustomerPayMethod.class, receivingRelation),

              // PayAllocation -> Receiving -> Customer
              customerRelation = new JoinRelation<>(Customer.class, receivingRelation),
              customerRelationSet = new CustomerInfoTable(customerRelation)
          });
    }

    /**
     * 指定された顧客取引と、その取引に対する返品取引を消し込んでいる消し込みを対象にする。
     * nullの場合はクリアする。
     * 
     * @param tradeId
     */
    public void deleteByTradeIdWithReturns(Long tradeId) {
      if (tradeId == null) {
        clear();
        return;
      }

      // 返品取引のIDを取得
      CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
      // Collects the ids of trades whose ctd_return_trade_id points at this trade, that is, its
      // returns. The trade itself is added next, so the allocation query covers both the sale and
      // its returns.
      Set<Long> tradeIdSet = tradeStore.findIdSet("ctd_return_trade_id="+tradeId);

      // 該当する取引の全ての消し込みを取得
      tradeIdSet.add(tradeId);
      PayAllocationStore allocStore = session.getStore(PayAllocation.class);
      Long allocIds[] = allocStore.queryIdArray("cpa_cust_trade_id in ([)", new Object[] {tradeIdSet.toArray(new Long[0])});
      // Sorting puts the ids in ascending order before they are handed to setIds.
      Arrays.sort(allocIds);

      setIds(allocIds);
    }

  }

}
