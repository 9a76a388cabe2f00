/*
 * Records each change to a customer's reward points as a row that links the customer, an operation
 * kind and a trace. The amount is stored in an Integer column. The store lists one customer's
 * operations in the order of their traces.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* 顧客ポイント操作。
*
*/
@TableMapping(tableName = "gs_cust_rewards_ope",
       keyClass = RewardsOperation.RewardsOperationStore.class,
       description = "顧客ポイント操作。ポイントの増減を行った履歴",
       sequenceName="cro")
public class RewardsOperation extends Record {
 private static final Log log = LogFactory.getLog(RewardsOperation.class);
 
 @Column(refClass = Trace.class)
 public Long cro_trace_id;

 @Column(refClass = RewardsOpeKind.class)
 public Long cro_kind_id;

 @Column(refClass = Customer.class)
 public Long cro_customer_id;

 /** 金額。 */
 @Column(type=Integer.class)
 public GsMoney cro_amount;

 public Trace getTrace() { return findById(cro_trace_id); }
 
 public RewardsOpeKind getKind() { return findById(cro_kind_id); }
 
 public Customer getCustomer() { return findById(cro_customer_id); }
 
 public static class RewardsOperationStore extends RecordStore<RewardsOperation> {
   public RewardsOperationStore(Session session, EntityMapping mapping) {
     super(session, mapping);
   }
   
   public RewardsOperation[] findByCustomer(Long customerId) {
     // The trace table is joined only to sort by trc_date and then trc_time. The left outer join
     // keeps operations whose trace row is missing. Only O.f_id is selected, and no progress
     // tracker is passed.
     return queryRecords((ProgressTracker)null,
           "select O.f_id from gs_cust_rewards_ope O left outer join gs_trace T on T.f_id=O.cro_trace_id where O.cro_customer_id="+customerId+" order by T.trc_date,T.trc_time");
   }
 }
 
}
