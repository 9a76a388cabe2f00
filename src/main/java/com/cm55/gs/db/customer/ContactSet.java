/*
 * Maps one contact-set row, which groups customer contacts under one trace, one contact kind and a
 * title. Both query methods read gs_cust_contact rows whose cct_contact_set_id equals this
 * record's f_id. deleteWithProgress uses the contact ID query to delete each member contact, then
 * this record, then its trace, all in one transaction, and advances a progress tracker as it goes.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressTracker;

import java.util.Set;

/**
 * 顧客コンタクト集合レコード
 *
 */
@TableMapping(
  tableName="gs_cust_contact_set",
  description="顧客コンタクト集合",
  sequenceName="ccs",
  keyClass=ContactSet.ContactSetStore.class
)
public class ContactSet extends Record {

  /** トレースＩＤ */
  @Column(references=Trace.class, description="トレース")
  public Long ccs_trace_id;

  @Column(references=CustomerContactKind.class, description="顧客コンタクト区分")
  public Long ccs_contact_kind_id;

  @Column(size=160,description="顧客コンタクト集合タイトル")
  public String ccs_title;

  public Trace getTrace() {return findById(ccs_trace_id);}
  public CustomerContactKind getContactKind() {return findById(ccs_contact_kind_id);}

  /** このコンタクト集合に含まれるコンタクトＩＤ */
  public Set<Long> findContactIds() {
    // f_id is concatenated straight into the SQL, so the record must already have an ID; because
    // the result is a Set, each contact ID appears once.
    return getSession().queryIds(
      "select CCT.f_id from gs_cust_contact CCT where cct_contact_set_id="+f_id
    );
  }


  /** このコンタクト集合に関連する顧客IDの集合 */
  public Set<Long> findCustomerIds() {
    // Several contacts for the same customer yield a single entry, because the IDs are collected
    // into a Set.
    return getSession().queryIds(
      "select cct_customer_id from gs_cust_contact CCT where cct_contact_set_id="+f_id
    );
  }

  /** このコンタクト集合を関連コンタクト等と共に削除する。 */
  public void deleteWithProgress(ProgressTracker progRoot, Object sender) {

    // A null tracker is replaced by a fresh one so the later createChild and done calls need no
    // null checks.
    if (progRoot == null) progRoot = new ProgressTracker();

    // 目盛りをつくる。コンタクトを削除し、最後に自分とトレースを削除する
    Transaction tx = getSession().beginTransaction();
    // The finally block calls rollback whether or not commit was reached, so an exception in any
    // delete before commit undoes the deletions made so far.
    try {
      Set<Long> idSet = findContactIds();

      // コンタクトを削除する
      ProgressTracker progCounter = progRoot.createChild(null, idSet.size());
      for (Long contactId: idSet) {
        progCounter.inc();
        findById(contactId).deleteRecord(null);
      }

      // 自分を削除
      deleteRecord(null);

      // トレースを削除
      getTrace().deleteRecord(null);

      // 削除を確定する。
      tx.commit();
    } finally {
      tx.rollback();
    }

    // 完了
    progRoot.done();
  }

  /**
   * Named as keyClass in the table mapping; it only forwards to the RecordStore constructor.
   */
  public static class ContactSetStore extends RecordStore<ContactSet> {
    public ContactSetStore(Session session, EntityMapping type) {
      super(session, type);
    }
  }
}
