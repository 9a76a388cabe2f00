/*
 * Loads the id of every contact-set row once, at construction, and keeps the ids as a row-indexed
 * list of lightweight items. Each item resolves its ContactSet through the shared session when
 * asked. Later adds and deletes edit that list in place.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.List;

public class ContactSetList {
  
  private static final Logger log = LogFactory2.getLogger(ContactSetList.class);
  
  private Session session;
  
  private List<ContactSetItem> list;
  
  public ContactSetList(Session session) {
    this.session = session;
    
    // RecordId一覧を取得
    Long[] allIds = session.queryValues(Long.class, 
      "select CCS.f_id from gs_cust_contact_set CCS " + 
      "left outer join gs_trace TRC on TRC.f_id=ccs_trace_id", new Object[0]);
    
    // Recordに変換
    list = new ArrayConverter<Long, ContactSetItem>(ContactSetItem.class) {
      @Override
      public ContactSetItem convert(Long id) {
        return new ContactSetItem(id);
      }      
    }.convertToArrayList(allIds);
  }
  
  public int size() { return list.size(); }
  
  public ContactSetItem getItem(int row) { return list.get(row); }
  
  /**
   * Appends at the end without checking for an item with the same id. The record itself is not
   * saved here.
   */
  public void addContactSet(ContactSet rec) {
    list.add(new ContactSetItem(rec.f_id));
  }
  
  public void deleteContactSet(ProgressTracker progRoot, int row) {
    // The record is fetched before the row is removed, so the index still points at the right
    // item. If the delete throws, the row stays in the list.
    ContactSet contactSet = getItem(row).getContactSet();
    contactSet.deleteWithProgress(progRoot, (Object) null);
    list.remove(row);
  }
  
  public class ContactSetItem {
    Long contactSetId;
    private ContactSetItem(Long setId) { this.contactSetId = setId; }
    /**
     * Looks the record up by id on every call rather than keeping it.
     */
    public ContactSet getContactSet() { return (ContactSet) session.findContactSet(contactSetId) ; }
  }
}
