/*
 * Records an item taken in from a customer, with a deposit, an optional goods reference and
 * remarks. It links to the trace of the intake and, once the item is returned, to the trace of the
 * return. The getters resolve those ids through findById. The store issues numbers from a counter
 * keyed by the table name, and deleteWithTraces removes the record together with its traces.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;

/**
* お預かり情報
*
*/
@TableMapping(tableName = "gs_repair_trust", sequenceName = "rpt", keyClass = RepairTrust.RepairTrustStore.class)
public class RepairTrust extends Record {

 @Column(indexed = true, description = "お預かり番号")
 public int rpt_number;

 @Column(refClass = Trace.class, description = "預かり時トレースID")
 public Long rpt_trace_id;

 @Column(refClass = Customer.class, description = "顧客ID")
 public Long rpt_customer_id;

 @Column(refClass = Goods.class, description = "商品。登録商品でない場合は指定せず、備考に記述", nullable = true)
 public Long rpt_goods_id;

 @Column(description = "預かり金")
 public int rpt_deposit;

 @Column(size = 0, description = "備考")
 public String rpt_remarks;

 /**
  * Null until the item is returned. deleteWithTraces deletes the return trace only when
  * getReturnTrace gives one.
  */
 @Column(refClass = Trace.class, description = "返却時トレースID", nullable = true)
 public Long rpt_return_id;

 public Trace getTrace() { return findById(rpt_trace_id); }

 public Customer getCustomer() { return findById(rpt_customer_id); }

 public Goods getGoods() { return findById(rpt_goods_id); }

 public Trace getReturnTrace() { return findById(rpt_return_id); }

 /**
  * Deletes this record, its intake trace and, if present, its return trace, all inside one
  * savepoint. The intake trace must exist, or getTrace() returns nothing to delete.
  */
 public void deleteWithTraces(Object sender) {
   
   // All three deletions run under one savepoint. If any delete throws before commit, the rollback
   // in finally undoes the earlier ones.
   Transaction savept = getSession().setSavepoint();
   try {
     deleteRecord(sender);
     getTrace().deleteRecord(sender);
     if (getReturnTrace() != null) getReturnTrace().deleteRecord(sender);
     savept.commit();
   } finally {
     savept.rollback();
   }
   
 }
 
 public static class RepairTrustStore extends RecordStore<RepairTrust> {

   public RepairTrustStore(Session session, EntityMapping mapping) {
     super(session, mapping);
   }
   
   public int nextNumber() {
     // The counter key is the table name, so numbers run in sequence across the whole table, not
     // per customer.
     return Counter.nextCounterValue(session, getTableName());
   }
 }
 
}
