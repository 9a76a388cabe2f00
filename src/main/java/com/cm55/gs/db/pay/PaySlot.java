/*
 * Maps one line of a pay table: a customer, the pay destination, and the price with its transfer
 * fee. getPayAmount derives the amount actually sent from the fee-bearing flag, and getTotalPay
 * returns that same value. The store lists a table's slots by psl_sort_order.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

/**
 * 支払表の明細。一人の顧客の一つの支払先への支払い。
 * 振込手数料を自社が負担しない場合、支払額は価格から手数料を引いたもの。
 */
@TableMapping(tableName="gs_pay_slot", keyClass=PaySlot.PaySlotStore.class, description="支払明細", sequenceName="psl")
public class PaySlot extends Record {

  @Column(refClass=PayTable.class, description="支払表ID")
  public Long psl_pay_table_id;

  @Column(refClass=Customer.class, description="顧客ID")
  public Long psl_customer_id;

  @Column(refClass=PayTo.class, description="支払先ID")
  public Long psl_pay_to_id;

  @Column(description="支払価格", type=Integer.class)
  public GsMoney psl_price = GsMoney.ZERO;

  @Column(description="振込手数料", type=Integer.class)
  public GsMoney psl_transfer_fee = GsMoney.ZERO;

  @Column(description="振込手数料を自社が負担するか")
  public boolean psl_incur_tr_fee;

  @Column(description="表示順")
  public int psl_sort_order;

  public Customer getCustomer() {
    return getSession().findById(psl_customer_id);
  }

  /** 支払先。この明細の顧客 */
  public Customer getPayee() {
    return getCustomer();
  }

  public PayTo getPayTo() {
    return getSession().findById(psl_pay_to_id);
  }

  /** 支払の種別（口座等） */
  public PayTo getPayType() {
    return getPayTo();
  }

  /** 支払額。手数料が自社負担でなければ価格から手数料を引く */
  public GsMoney getPayAmount() {
    // With a price of 10000 and a fee of 440, the amount is 10000 when the company bears the fee
    // and 9560 when it does not.
    return psl_incur_tr_fee ? psl_price : psl_price.subtract(psl_transfer_fee);
  }

  public GsMoney getTotalPay() {
    return getPayAmount();
  }

  public static class Store extends RecordStore<PaySlot> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 支払表の明細。表示順 */
    public PaySlot[] findByTable(PayTable table) {
      // Ordered by psl_sort_order alone, with no f_id tie-break as the other stores use.
      return getRecordsWhere(null, "psl_pay_table_id=? order by psl_sort_order", table.f_id);
    }

    public PaySlot[] find(ProgressTracker progress, String where) {
      return getRecordsWhere(progress, where);
    }

    public PaySlot create() {
      return newRecord();
    }
  }

  /**
   * The TableMapping keyClass names this subclass; it adds nothing to Store.
   */
  public static class PaySlotStore extends Store {
    public PaySlotStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
