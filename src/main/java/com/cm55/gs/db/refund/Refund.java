/*
 * Maps one refund, which is an amount tied to a Trace row and, when one is known, to a Customer.
 */
package com.cm55.gs.db.refund;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsMoney;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 返金
 * 表gs_refundとして登録されるレコード。
 */
@TableMapping(tableName="gs_refund", keyClass=Refund.RefundStore.class, description="返金", sequenceName="rfd")
public class Refund extends Record {

  /**
   * Nullable, so a refund can be stored without a customer; the trace reference below is not
   * nullable.
   */
  @Column(refClass=Customer.class, description="顧客", nullable=true)
  public Long rfd_customer_id;

  @Column(refClass=Trace.class, description="トレース")
  public Long rfd_trace_id;

  /**
   * The field is held as GsMoney in memory but declared to the mapping as Integer, so the column
   * stores a whole amount; it starts at GsMoney.ZERO instead of null.
   */
  @Column(description="返金額", type=Integer.class)
  public GsMoney rfd_amount = GsMoney.ZERO;

  public static class RefundStore extends RecordStore<Refund> {
    public RefundStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
