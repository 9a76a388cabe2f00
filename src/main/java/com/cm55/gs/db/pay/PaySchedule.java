/*
 * Maps amounts due to a customer, each with an optional cause, a scheduled date and the pay slot
 * it was placed on. A null slot id marks the schedule as unpaid, and PayTable.reset sets it back
 * to null. Getters resolve the ids through the session. getAutoSource finds the debt note that
 * points back at this schedule. The store lists schedules by customer in date order, or by slot.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.supplier.debtnote.DebtNote;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

/**
 * 支払予定。顧客に支払うべき金額と事由。支払表に入ると明細(psc_pay_slot_id)が設定される。
 */
@TableMapping(tableName="gs_pay_schedule", keyClass=PaySchedule.PayScheduleStore.class, description="支払予定", sequenceName="psc")
public class PaySchedule extends Record {

  @Column(refClass=Customer.class, description="顧客ID")
  public Long psc_customer_id;

  @Column(refClass=PaymentCause.class, description="支払事由ID", nullable=true)
  public Long psc_pay_cause_id;

  @Column(refClass=PaySlot.class, description="支払明細ID。未払いならnull", nullable=true)
  public Long psc_pay_slot_id;

  @Column(description="支払額", type=Integer.class)
  public GsMoney psc_pay_amount = GsMoney.ZERO;

  @Column(description="支払予定日")
  public EDate psc_scheduled_date = new EDate();

  public Customer getCustomer() {
    // The customer column is not nullable, so the id is looked up directly. The nullable cause and
    // slot getters instead return null for a null id.
    return getSession().findById(psc_customer_id);
  }

  public PaymentCause getCause() {
    if (psc_pay_cause_id == null) return null;
    return getSession().findById(psc_pay_cause_id);
  }

  public PaySlot getPaySlot() {
    if (psc_pay_slot_id == null) return null;
    return getSession().findById(psc_pay_slot_id);
  }

  /** 顧客 */
  public Customer getPerson() {
    // getPerson and getPayee both return the same customer as getCustomer.
    return getCustomer();
  }

  /** 支払先。この予定の顧客 */
  public Customer getPayee() {
    return getCustomer();
  }

  /** この支払予定を自動的に作成した請求書。利用者が作成したものならnull */
  public DebtNote getAutoSource() {
    DebtNote.DebtNoteStore store = getSession().getStore(DebtNote.class);
    // The link is stored on the debt note side as sdn_pay_schedule_id, so this schedule's f_id is
    // searched there. The result is null when no note refers to it.
    return store.getSingleRecord("sdn_pay_schedule_id=?", f_id);
  }

  public GsMoney getPayAmount() {
    return psc_pay_amount;
  }

  public static class Store extends RecordStore<PaySchedule> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public PaySchedule[] find(ProgressTracker progress, String where) {
      return getRecordsWhere(progress, where);
    }

    /** 顧客の支払予定。予定日順 */
    public PaySchedule[] findByCustomer(Long customerId) {
      // Ties on the scheduled date are ordered by f_id, so the order is fixed.
      return getRecordsWhere(null, "psc_customer_id=? order by psc_scheduled_date,f_id", customerId);
    }

    /** 明細に割り当てられた支払予定 */
    public PaySchedule[] findBySlot(PaySlot slot) {
      // Reads slot.f_id, so the slot passed in must not be null.
      return getRecordsWhere(null, "psc_pay_slot_id=?", slot.f_id);
    }

    public PaySchedule create() {
      return newRecord();
    }
  }

  /**
   * The TableMapping keyClass names this subclass; it adds nothing to Store.
   */
  public static class PayScheduleStore extends Store {
    public PayScheduleStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
