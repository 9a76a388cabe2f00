/*
 * Holds one invoice: links to a trace, a binder and a customer, money amounts split into those
 * before and since the previous invoice, and a serialized Data payload. setData and getData
 * convert that payload to and from the cdn_data byte column. The derived getters combine old and
 * new amounts, and toString uses them to build a one-line summary. The nested store finds or
 * deletes all invoices of one binder.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Bean;
import com.cm55.util.ObjectSerializer;

import java.io.Serializable;
import java.util.Set;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 請求書の内容を保持するレコード。
 */
@TableMapping(tableName="gs_cust_debit_note", keyClass=DebitNote.DebitNoteStore.class,sequenceName="cdn")
public class DebitNote extends Record {
  
  private static final Log log = LogFactory.getLog(DebitNote.class);
  
  /** トレースＩＤ。 */
  @Column(references=Trace.class, description="トレースＩＤ")
  public Long cdn_trace_id;

  /** 請求書バインダID */
  @Column(references=CustomerDnBinder.class, description="請求書バインダID")
  public Long cdn_binder_id;
  
  /** 対象顧客ID */
  @Column(references=Customer.class, description="対象顧客ID")
  public Long cdn_customer_id;

  /** 前回請求額。この顧客の前回請求書があればその「今回請求額」のコピー */
  @Column(description="前回請求書請求額。この顧客の前回請求書があればその「今回請求額」のコピー",type=Integer.class)
  public GsMoney cdn_old_charge = GsMoney.ZERO;
  
  /** 前回請求書以前御買上分入金 */
  @Column(description="前回請求書以前御買上分入金額。前回請求書で請求された分に対する入金額",type=Integer.class)
  public GsMoney cdn_old_received = GsMoney.ZERO;
  
  /** 前回請求書以前御買上分返品額 */
  @Column(description="前回請求書以前御買上分返品額",type=Integer.class)
  public GsMoney cdn_old_return = GsMoney.ZERO;
  
  /** 前回請求書以前御買上分返金額 */
  @Column(description="前回請求書以前御買上分返金額",type=Integer.class)
  public GsMoney cdn_old_refund = GsMoney.ZERO; 
  
  /** 前回請求以降御買上金額 */
  @Column(description="前回請求以降御買上金額",type=Integer.class)
  public GsMoney cdn_new_purchase = GsMoney.ZERO;
  
  /** 前回以降御買上分返品額 */
  @Column(description="前回以降御買上分返品額",type=Integer.class)
  public GsMoney cdn_new_return = GsMoney.ZERO;
  
  /** 前回以降御買上分返金額 */
  @Column(description="前回以降御買上分返金額",type=Integer.class)
  public GsMoney cdn_new_refund = GsMoney.ZERO;
  
  /** 前回以降御買上分入金額 */
  @Column(description="前回以降御買上分入金額",type=Integer.class)
  public GsMoney cdn_new_received = GsMoney.ZERO;
  
  /** 今回請求額 */
  @Column(description="今回請求額",type=Integer.class)
  public GsMoney cdn_new_charge = GsMoney.ZERO;
  
  /**
   * データ部。
   */
  @Column(description="データ",nullable=true)
  public byte [] cdn_data;
  
  /**
   * シリアライズされるデータ型。
   */
  @Bean
  public static class Data implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /** 対象商取引ID */
    public Set<Long> targetTrades;
    
    /**
     * The filled report is part of the payload, so it is kept inside the cdn_data bytes rather
     * than in a column of its own.
     */
    public JasperPrint reportPrint;
  }
  
  /**
   * Replaces the whole byte column with the encoding of data; this only sets the field and writes
   * nothing to the database.
   */
  public void setData(Data data) {
    cdn_data = DayDataConverter.toBytes(data);
  }
  
  public Data getData() {
    // A record with no payload yields an empty Data whose fields are null, so callers must still
    // null-check targetTrades and reportPrint.
    if (cdn_data == null) return new Data();
    // Changes to the returned object reach cdn_data only when it is passed back through setData.
    return ObjectSerializer.deserialize(cdn_data);
  }
  
  public Customer getCustomer() {
    Customer.CustomerStore customerStore = getSession().getStore(Customer.class);
    return customerStore.findRecord(cdn_customer_id);
  }
  
  public GsMoney getTotalReceived() {
    // Subtracts both received amounts from the previous charge, leaving returns and refunds out;
    // e.g. old charge 10000, old received 6000, new received 1000 gives 3000, which toString shows
    // as the carried-over amount.
    return cdn_old_charge.subtract(cdn_old_received).subtract(cdn_new_received);
  }
  
  /**
   * Total payments against the previous invoice and against purchases since then, e.g. 6000 + 1000
   * = 7000.
   */
  public GsMoney getReceived() {
    return cdn_old_received.add(cdn_new_received);
  }
  
  /**
   * Like getReceived and getRefunded, this sums the before and since-previous parts; every money
   * field starts at GsMoney.ZERO, so a fresh record sums to zero rather than failing on null.
   */
  public GsMoney getReturned() {
    return cdn_old_return.add(cdn_new_return);
  }
  
  public GsMoney getRefunded() {
    return cdn_old_refund.add(cdn_new_refund);
  }
  
  /** このレコードに関連するトレースを取り出す。*/
  public Trace getTrace() {
    Trace.TraceStore traceStore = getSession().getStore(Trace.class);
    return traceStore.findRecord(cdn_trace_id);
  }
  
  /** このレコードに関連する請求書バインダを取り出す。*/
  public CustomerDnBinder getBinder() {
    CustomerDnBinder.Store binderStore = getSession().getStore(CustomerDnBinder.class);
    return binderStore.findRecord(cdn_binder_id);
  }

  @Override
  public String toString() {
    // The separators are full-width spaces; each call reads the trace and the customer through the
    // session.
    return ""+getTrace().formatDateTime()+
      "　顧客："+getCustomer().getName()+
      "　前回請求："+cdn_old_charge+
      "　訂正："+
      "　入金："+getReceived()+
      "　繰越："+getTotalReceived()+
      "　購入："+cdn_new_purchase+
      "　返品："+getReturned()+
      "　返金："+getRefunded()+
      "　今回請求："+cdn_new_charge;    
  }
  
  /** 請求書レコードストア */
  public static class DebitNoteStore extends RecordStore<DebitNote> {
    
    public DebitNoteStore(Session session, EntityMapping entityType) {
      super(session, entityType);
    }
    
    public DebitNote [] findByBinderId(Long binderId) {
      // binderId is concatenated into the WHERE clause; a null gives "cdn_binder_id=null", which
      // in SQL matches no rows, and the same holds for deleteByBinderId.
      return getRecordsWhere(null, "cdn_binder_id="+binderId);
    }
    
    public void deleteByBinderId(Long binderId) {
      deleteWhere(null, "cdn_binder_id="+binderId);
    }
  }
  
}
