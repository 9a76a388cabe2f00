/*
 * Maps one customer contact that links a trace, a customer and a contact kind, and optionally a
 * contact set, with an optional serial number and memo. The getters resolve each foreign key by
 * ID. deleteWithTrace removes the contact and its trace in one transaction. The nested store lists
 * one customer's contacts in trace date and time order, and draws numbers from a counter keyed by
 * the table name.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressTracker;

/**
 * 顧客コンタクト
 */
@TableMapping(tableName="gs_cust_contact", keyClass=CustomerContact.CustomerContactStore.class, sequenceName="cct", description="顧客コンタクト")
public class CustomerContact extends Record {

  /** トレースＩＤ */
  @Column(references=Trace.class, description="トレースＩＤ")
  public Long cct_trace_id;
  
  /** 顧客ID */
  @Column(references=Customer.class,description="顧客ID")
  public Long cct_customer_id;
  
  /** 顧客コンタクト集合ＩＤ（集合に属する場合）。集合に属さない場合はnull */
  @Column(description="顧客コンタクト集合ＩＤ（集合に属する場合）。集合に属さない場合はnull",nullable=true,references=ContactSet.class)
  public Long cct_contact_set_id;
  
  /** 顧客コンタクト区分 */
  @Column(references=CustomerContactKind.class,description="顧客コンタクト区分")
  public Long cct_contact_kind_id;
 
  /** 個別コンタクト番号。集合でない場合のシリアル番号 */
  @Column(indexed=true,nullable=true,description="個別コンタクト番号。集合でない場合のシリアル番号")
  public Integer cct_number;
  
  /** コンタクト内容メモ */
  @Column(description="コンタクト内容メモ",nullable=true,size=0)
  public String cct_memo;

  public Trace getTrace() {return findById(cct_trace_id);}
  public Customer getCustomer() {return findById(cct_customer_id);}
  public ContactSet getContactSet() {return findById(cct_contact_set_id);}
  public CustomerContactKind getContactKind() {return findById(cct_contact_kind_id);}
  
  /** コンタクトと対応するトレースを削除する */
  public void deleteWithTrace(Object sender) {
    // Both deletions share this transaction; rollback in finally also runs after commit, so if
    // either delete throws, neither one is kept.
    Transaction session = getSession().beginTransaction();
    try {
      // The contact row is deleted before its trace, and the same sender is passed to both
      // deletes.
      deleteRecord(sender);
      getTrace().deleteRecord(sender);
      session.commit();
    } finally {
      session.rollback();
    }
  }
    
  /** 顧客コンタクトレコードストア */
  public static class CustomerContactStore extends RecordStore<CustomerContact> {
    
    public CustomerContactStore(Session session, EntityMapping type) {
      super(session, type);
    }
    
    /** 指定顧客に対する顧客コンタクト一覧 */
    public CustomerContact [] findByCustomer(Customer customer) {
      // The left outer join on gs_trace serves only to sort by trace date and then time, so a
      // contact with no trace row is still listed; customer.f_id is read directly, so a null
      // customer throws NullPointerException.
      return queryRecords((ProgressTracker) null,
        "select CCT.f_id from gs_cust_contact CCT "+
        "left outer join gs_trace TRC on TRC.f_id=cct_trace_id "+
        "where cct_customer_id="+customer.f_id+
        " order by trc_date, trc_time"
      );
    }

    /**
     * The counter is keyed by this store's table name, so the sequence of numbers belongs to this
     * table alone.
     */
    public int nextNumber() {
      return Counter.nextCounterValue(session, getTableName());
    }
  }
  
}
