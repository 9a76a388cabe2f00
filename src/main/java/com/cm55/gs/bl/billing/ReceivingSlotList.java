/*
 * Lists the receivings and their allocations for one customer as ReceivingSlot rows, each
 * identified by a receiving id and an allocation id. The list is built lazily: on first access
 * through getCount or getRow, load runs three queries and caches the sorted array in slots. Each
 * setter clears that cache, so the next access rebuilds it. Duplicate pairs returned by
 * overlapping queries are merged through a HashSet before sorting.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ReceivingSlotList {

  private static final Logger log = LogFactory2.getLogger(ReceivingSlotList.class);
  
  
  /**
   * セッション
   */
  protected Session session;
  
  /**
   * 得意先
   */
  protected Customer customer;
  
  /**
   * 内部的な集計結果。nullの場合は無効。
   */
  protected ReceivingSlot [] slots;
  
  /**
   * 入金日順なら真、伝票順なら偽。
   */
  protected boolean sortByDate = true;
  
  /**
   * 真の場合、販売時の入金を除く。
   */
  protected boolean creditOnly = true;
  
  public ReceivingSlotList(Session session) {
    this.session = session;
  }
  
  public void setCustomer(Customer customer) {
    this.customer = customer;
    slots = null;
  }
  
  public Customer getCustomer() {
    return customer;
  }

  public void setSortByDate(boolean sortByDate) {
    this.sortByDate = sortByDate;
    slots = null;
  }
  
  public boolean isSortByDate() {
    return sortByDate;
  }

  public void setCreditOnly(boolean creditOnly) {
    this.creditOnly = creditOnly;
    slots = null;
  }
  
  public boolean isCreditOnly() {
    return creditOnly;
  }
  
  private void load() {
    // A non-null array means the cached result is still valid; with no customer set, the list is
    // empty.
    if (slots != null) return;
    if (customer == null) {
      slots = new ReceivingSlot[0]; return;
    }
    
    String creditOnlyStr = "";
    // The creditOnly filter is appended only to the second and third queries.
    if (creditOnly) creditOnlyStr = " and crc_on_sales=0";
    
    Set<ReceivingSlot> slotSet = new HashSet<ReceivingSlot>();
    
    // 第１段階、売掛金の代わりに既に入金になっているもの
    if (log.isTraceEnabled()) log.trace("phase1 " + System.currentTimeMillis());
 
    // 代わりなので全く割当はない
    Set<Long> recOnlySet = session.queryIdSet(
      "select f_id from gs_cust_receiving CRC where " +
      "crc_customer_id=" + customer.f_id + " and crc_state=" + ReceivingState.SUSPENDED.ordinal()
    );
    for (final long id: recOnlySet) 
      slotSet.add(new ReceivingSlot(id, null));
    
    if (log.isTraceEnabled()) log.trace("phase2 " + System.currentTimeMillis());
    
    // 第２段階：この得意先の入金のみ
    QueryResult recResult = session.query(
        "select CRC.f_id, CPA.f_id from gs_cust_receiving CRC" +       
        " left outer join gs_cust_pay_alloc CPA on cpa_cust_receiving_id=CRC.f_id" +  
        " where CRC.crc_customer_id=" + customer.f_id + " and CRC.crc_state=" + ReceivingState.RECONCILED.ordinal() + creditOnlyStr
      );

      try {
        while (recResult.next()) {
          slotSet.add(new ReceivingSlot((Long)recResult.getObject(0), (Long)recResult.getObject(1)));
        }
      } finally {
        recResult.close();
      }
      
    if (log.isTraceEnabled()) log.trace("phase3 " + System.currentTimeMillis());

    // 第３段階：この得意先の売掛金に充てている入金
    Set<Long> allocedRecSet = new HashSet<Long>();
    
    // Finds allocations on this customer's trades that are paid from receivings of other
    // customers. Because the where clause compares CRC.crc_customer_id, rows where the receiving
    // join found nothing carry a null there and drop out, so the receiving id read from column 0
    // is not null.
    final String sql = 
        "select cpa_cust_receiving_id, CPA.f_id from gs_cust_trade CTD" +   
        " left outer join gs_cust_pay_alloc CPA on CTD.f_id=cpa_cust_trade_id" +   
        " left outer join gs_cust_receiving CRC on CRC.f_id=cpa_cust_receiving_id" +
        " where ctd_customer_id=" + customer.f_id + " and CRC.crc_customer_id<>" + customer.f_id + creditOnlyStr
      ;
    QueryResult result = session.query(sql);
    try {
      while (result.next()) {
        final Long recId = (Long)result.getObject(0);
        final Long allocId = (Long)result.getObject(1);
        slotSet.add(new ReceivingSlot(recId, allocId));    
        allocedRecSet.add(recId);
      }
    } finally {
      result.close();
    }
    
    if (log.isTraceEnabled()) log.trace("end " + System.currentTimeMillis());
    
    slots = slotSet.toArray(new ReceivingSlot[0]);
    sort();
  }
   
  private void sort() {
    Comparator<ReceivingSlot> comparator;
    if (!sortByDate) {
      // Without date sorting, slots are ordered by their receiving's trace through its compareTo.
      if (log.isTraceEnabled()) log.trace("sort by trace");
      comparator = new Comparator<ReceivingSlot>() {
        public int compare(ReceivingSlot a, ReceivingSlot b) {
          return a.getReceiving().getTrace().compareTo(b.getReceiving().getTrace());
        }
      };
    } else {
      if (log.isTraceEnabled()) log.trace("sort by remit");
      comparator = new Comparator<ReceivingSlot>() {
        public int compare(ReceivingSlot a, ReceivingSlot b) {
          
          EDate aDate = a.getReceiving().crc_remit_date;
          EDate bDate = b.getReceiving().crc_remit_date;
          // With both remit dates set, slots are ordered by date and then by receiving f_id. A
          // dated slot sorts before an undated one, and two undated slots compare equal. E.g.
          // dates 3rd, none, 1st sort as 1st, 3rd, none.
          if (aDate != null && bDate != null) {
            int dateOrder = aDate.compareTo(bDate);
            if (dateOrder != 0) return dateOrder;
            return a.getReceiving().f_id.compareTo(b.getReceiving().f_id);
          }
          if (aDate != null) return -1;
          if (bDate != null) return 1;
          return 0;
        }        
      };
    }  
    Arrays.sort(slots, comparator);
  }
  
  public int getCount() {
    load(); return slots.length;
  }
  
  public ReceivingSlot getRow(int row) {
    load(); return slots[row];
  }
  
  public class ReceivingSlot {
    
    Long receivingId;
    Long payAllocId;
    
    private ReceivingSlot(Long receivingId, Long payAllocId) {
      assert receivingId != null;
      this.receivingId = receivingId;
      this.payAllocId = payAllocId;
    }
    
    public CustomerReceiving getReceiving() {
      // Each call fetches the record from the session by id; the slot itself keeps only the ids.
      return (CustomerReceiving)session.getRecord(receivingId);
    }
    
    public PayAllocation getPayAlloc() {
      if (payAllocId == null) return null;
      return (PayAllocation)session.getRecord(payAllocId);
    }
    
    @Override
    public int hashCode() {
      // The hash is the sum of the two id hashes, skipping a null allocation id, which matches
      // equals comparing both ids. This lets the HashSet in load merge a pair found by more than
      // one query.
      int value = receivingId.hashCode();
      if (payAllocId != null) value += payAllocId.hashCode();
      return value;
    }
    
    @Override
    public boolean equals(Object object) {
      if (!(object instanceof ReceivingSlot)) return false; 
      ReceivingSlot that = (ReceivingSlot)object;
      
      if (!ObjectUtil.equals(this.receivingId, that.receivingId)) return false;
      if (!ObjectUtil.equals(this.payAllocId, that.payAllocId)) return false;
      return true;
    }
  }
}
