/*
 * Provides a lazily loaded list of one customer's debit notes. setCustomer clears the cached
 * array, and size or getItem reload it on first use. Loading queries the customer's debit note ids
 * ordered by the linked trace date and time, and wraps each record in a DebitNoteItem. Without a
 * customer the list is empty.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.DebitNote;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

/**
 * DN一覧
 */
public class DebitNoteModel 
{
  private static final Logger LOG = LogFactory2.getLogger(DebitNoteModel.class); 

  protected Session session;

  public DebitNoteModel(Session session) {
    this.session = session;
  }

  protected Customer customer;

  public class DebitNoteItem
  {
    public final DebitNote debitNote;

    private DebitNoteItem(DebitNote record) {
      this.debitNote = record;
    }
  }
  
  protected DebitNoteItem[] items;        
  public Customer getCustomer() { return customer; }
  
  public void setCustomer(Customer customer) {
    this.customer = customer;
    reset();
  }
    
  public int size() { load(); return items.length; }
  
  public DebitNoteItem getItem(int index) { load(); return items[index]; }
  
  
  protected void reset() {
    items = null;
  }
  
  protected void load()
  {
    // A non-null array is the cache; reset sets it to null to force the next access to query
    // again.
    if (items != null) return;
    if (customer == null) {
      items = new DebitNoteItem[0];
      return;
    }           
    DebitNote.DebitNoteStore store = session.getStore(DebitNote.class);
    // The outer join keeps notes without a trace row; the customer id is placed directly into the
    // SQL text.
    DebitNote[] recs = store.queryRecords((ProgressTracker)null,
        "select DN.f_id from gs_cust_debit_note DN"+
        " left outer join gs_trace TR on TR.f_id=DN.cdn_trace_id"+
        " where DN.cdn_customer_id="+customer.f_id+""+
        " order by TR.trc_date, TR.trc_time"        
    );
    // The converter wraps each record in a DebitNoteItem, keeping the query order.
    items = new ArrayConverter<DebitNote, DebitNoteItem>(DebitNoteItem.class) {

      @Override
      protected DebitNoteItem convert(DebitNote rec) {
        return new DebitNoteItem(rec);
        
      }      
    }.convertToArray(recs);
  }
}
