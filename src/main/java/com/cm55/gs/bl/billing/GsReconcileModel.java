/*
 * Settles one customer receiving against the trades its pay allocations point to. The constructor
 * loads the receiving's allocations, wraps each with its trade and sorts them by the trades' trace
 * order. isFullyReceived checks that each trade's received amount covers its allocation. suspend
 * then settles every slot and marks the receiving SUSPENDED, all under one session savepoint.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.PayAllocation.PayAllocationStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Arrays;

/**
 * 入金消し込み大福帳図。
 * <p>
 * 入金に対して複数の取引の全部、あるいは一部を消し込むことができる。
 * </p>
 */
public class GsReconcileModel {

  private static final Logger logger = LogFactory2.getLogger(GsReconcileModel.class);

  public class AllocSlot implements Comparable<AllocSlot>{

    private PayAllocation payAlloc;
    private CustomerTrade custTrade;

    AllocSlot(PayAllocation payAlloc) {
      this.payAlloc = payAlloc;
      custTrade = payAlloc.getTrade();
    }

    public CustomerTrade getCustTrade() {
      return custTrade;
    }

    public PayAllocation getPayAlloc() {
      return payAlloc;
    }

    @Override
    public int compareTo(AllocSlot that) {
      // Slots are ordered by their trades' trace records, which also sets the order in which
      // suspend settles them.
      return this.custTrade.getTrace().compareTo(that.custTrade.getTrace());
    }

    // 消し込みを行うことができるか
    boolean canSuspend() {
      if (logger.isTraceEnabled()) {
        logger.trace("canSuspend trade " + custTrade.f_id + ", received:" + custTrade.ctd_received_amount +", reconciled:"+payAlloc.cpa_amount);
      }

      // 残金が充分にあればよい

      if (custTrade.ctd_received_amount.compareTo(payAlloc.cpa_amount)>=0) return true;

      // 不可
      return false;
    }

    // 消し込み処理実行
    void settle() {
      if (logger.isTraceEnabled()) logger.trace("AllocSlot.uspend ");

      CustomerTrade custTrade = this.custTrade;

      // 取引の状態を変更
      custTrade.ctd_received_amount = custTrade.ctd_received_amount.subtract(payAlloc.cpa_amount);
      // State and receivable are recomputed from the reduced received amount before the trade is
      // written.
      custTrade.updateStateAndReceivable();

      custTrade.write(null);

      // 消し込みデータは削除
      payAlloc.delete(null);

      // Fields are cleared after deletion, so the getters return null and the slot cannot be
      // settled or sorted again.
      payAlloc =null;
      custTrade = null;
    }
  }


  // 1回の入金
  public final CustomerReceiving receiving;

  // セッション
  protected Session session;

  // 複数の取引が記録される
  public AllocSlot[] slots;

  /**
   * コンストラクタ。
   */
  public GsReconcileModel(CustomerReceiving receiving) {
    this.receiving = receiving;
    this.session = receiving.getSession();

    if (logger.isTraceEnabled()) logger.trace("GsReconcileModel "  + receiving.f_id);

    // 消し込みの配列を取得、取引順にソート
    PayAllocationStore allocStore = session.getStore(PayAllocation.class);
    slots = new ArrayConverter<PayAllocation, AllocSlot>(AllocSlot.class) {
      @Override
      public AllocSlot convert(PayAllocation payAlloc) {
        return new AllocSlot(payAlloc);
      }
    }.convertToArray(allocStore.findByReceivingId(receiving.f_id));
    Arrays.sort(slots);
  }

  public int size() {
    return slots.length;
  }

  public AllocSlot getSlot(int row) {
    return slots[row];
  }

  // 入金をすべての取引に充足できるか
  public boolean isFullyReceived() {
    for (AllocSlot a:slots) {
      if (!a.canSuspend()) return false;
    }
    return true;
  }

  // 入金をすべての取引に充足する。
  public void suspend() {
    if (logger.isTraceEnabled()) logger.trace("suspend");
    // The assert only runs when assertions are enabled, so otherwise suspend settles without this
    // check and callers should call isFullyReceived first.
    assert(isFullyReceived());
    Transaction savept = session.savepoint();
    try {
      for (AllocSlot a: slots) a.settle();
      receiving.setState(CustomerReceiving.ReceivingState.SUSPENDED);
      receiving.write(null);
      savept.commit();
    } finally {
      // Rollback runs on every exit, including when an exception is thrown by any settle or write
      // before commit.
      savept.rollback();
    }
  }
}
