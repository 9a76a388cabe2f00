/*
 * Maps a batch of payments made with one method on one date. It holds totals for price and pay,
 * the fees split between customer and company, and a done flag. Its slots point back to it through
 * psl_pay_table_id. reset undoes the batch: it detaches every schedule from each slot, deletes the
 * slots, then deletes the table itself.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * 支払表。一つの支払方法で一度に行う支払いのまとめ。明細は{@link PaySlot}。
 * 支払額合計は、支払価格合計から支払側が負担する手数料を除いたもの。
 */
@TableMapping(tableName="gs_pay_table", keyClass=PayTable.PayTableStore.class, description="支払表", sequenceName="ptb")
public class PayTable extends Record {

  @Column(refClass=PayMethod.class, description="支払方法ID")
  public Long ptb_method_id;

  @Column(description="支払日")
  public EDate ptb_pay_date = new EDate();

  @Column(refClass=Trace.class, description="トレースID", nullable=true)
  public Long ptb_trace_id;

  @Column(refClass=Bank.class, description="支払元の金融機関ID", nullable=true)
  public Long ptb_source_bank_id;

  @Column(description="支払額合計", type=Integer.class)
  public GsMoney ptb_total_pay = GsMoney.ZERO;

  @Column(description="支払価格合計", type=Integer.class)
  public GsMoney ptb_total_price = GsMoney.ZERO;

  @Column(description="顧客負担手数料合計", type=Integer.class)
  public GsMoney ptb_cust_fee_total = GsMoney.ZERO;

  @Column(description="自己負担手数料合計", type=Integer.class)
  public GsMoney ptb_self_fee_total = GsMoney.ZERO;

  @Column(description="支払済")
  public boolean ptb_done;

  public PayMethod getPayMethod() {
    return getSession().findById(ptb_method_id);
  }

  public Bank getBank() {
    // The source bank is nullable; a null id returns null without a lookup.
    if (ptb_source_bank_id == null) return null;
    return getSession().findById(ptb_source_bank_id);
  }

  /**
   * 支払表を取り消す。明細に割り当てられた支払予定を未割当に戻し、明細と支払表を削除する。
   */
  public void reset(Object sender) {
    PaySlot.Store slotStore = getSession().getStore(PaySlot.class);
    PaySchedule.Store scheduleStore = getSession().getStore(PaySchedule.class);
    // Schedules are detached before their slot is deleted, so none is left pointing at a deleted
    // slot id.
    for (PaySlot slot : slotStore.findByTable(this)) {
      for (PaySchedule schedule : scheduleStore.findBySlot(slot)) {
        // A null slot id is what marks a schedule unpaid again, so findBySlot no longer returns
        // it.
        schedule.psc_pay_slot_id = null;
        schedule.write(sender);
      }
      slot.deleteRecord(sender);
    }
    // The table is deleted last, after every slot that referred to it is gone.
    deleteRecord(sender);
  }

  @Override
  public String toString() {
    // Shows the pay date followed by the total pay.
    return ptb_pay_date + " " + ptb_total_pay;
  }

  public static class Store extends RecordStore<PayTable> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 支払方法の支払表。支払日順 */
    public PayTable[] findByMethod(PayMethod method) {
      // Ties on the pay date are ordered by f_id, so the order is fixed.
      return getRecordsWhere(null, "ptb_method_id=? order by ptb_pay_date,f_id", method.f_id);
    }

    public PayTable create() {
      return newRecord();
    }
  }

  public static class PayTableStore extends Store {
    public PayTableStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
