/*
 * Holds an editable in-memory list of customer slots for one contact set and writes the changes
 * back inside one savepoint. The set-based constructor loads the existing contact rows as slots.
 * The session-only constructor starts empty, and save then creates the set record.
 * replaceContacts, remove and clear change only the lists, moving slots that already have a row
 * into removedContacts. save deletes those rows, rewrites the set under a new trace, writes each
 * remaining slot, then deletes the old trace.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * ContactSet編集支援
 */
public class ContactSetEditor {

  private static final Logger log = LogFactory2.getLogger(ContactSetEditor.class);

  private Session session;

  /**
   * Null when built from a session alone; save then fills it with a new record.
   */
  private ContactSet contactSet;

  private CustomerContactKind contactKind;

  private String title;

  private List<ContactSlot> contacts;

  /**
   * Only slots that already have a database row land here, and save deletes their records; slots
   * without a row are simply dropped.
   */
  private List<ContactSlot> removedContacts = new ArrayList<ContactSlot>();

  /**
   * ContactSet編集支援を構築。
   */
  public ContactSetEditor(ContactSet set) {
    if (log.isTraceEnabled()) {
      log.trace("Create with set " + set);
    }
    this.contactSet = set;
    session = set.getSession();
    contacts = new ArrayList<ContactSlot>();

    // 全担当情報を取得する
    QueryResult qr = session.query("select f_id, cct_customer_id from gs_cust_contact where cct_contact_set_id=" + set.f_id);
    try {
      while (qr.next()) {
        Long contactId = (Long) qr.getObject(0);
        Long customerId = (Long) qr.getObject(1);

        contacts.add(new ContactSlot(contactId, customerId));
      }
    } finally {
      qr.close();
    }
    contactKind = set.getContactKind();
    title = set.ccs_title;
    if (log.isTraceEnabled()) {
      log.trace(contactKind + ", " + title + ", " + contacts.size());
    }
  }

  /**
   * Starts with no set, kind or title; a kind must be set before save, which reads its id.
   */
  public ContactSetEditor(Session session) {
    this.session = session;
    this.contacts = new ArrayList<ContactSlot>();
  }

  public CustomerContactKind getContactKind() {
    return contactKind;
  }

  public void setContactKind(CustomerContactKind value) {
    contactKind = value;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String value) {
    title = value;
  }

  public int getContactCount() {
    return contacts.size();
  }

  public ContactSlot getContact(int row) {
    return contacts.get(row);
  }

  /**
   * addCount is the length of the given array, duplicatedCount the number of existing slots
   * removed because their customer was in it, and startRow the index of the first appended slot,
   * or -1 when nothing was given.
   */
  public static class AddResult {

    public final int addCount;

    public final int duplicatedCount;

    public final int startRow;

    private AddResult() {
      this.addCount = 0;
      this.duplicatedCount = 0;
      this.startRow = -1;
    }

    private AddResult(int addCount, int duplicatedCount, int startRow) {
      this.addCount = addCount;
      this.duplicatedCount = duplicatedCount;
      this.startRow = startRow;
    }
  }

  /**
   * Example: customers [10, 20, 30] with idArray [20, 40] removes 20 (duplicated 1), sets startRow
   * 2 and ends as [10, 30, 20, 40]. A re-added customer gets a fresh slot without a row id, so
   * save deletes its old row and writes a new one. Repeats inside idArray are each appended, since
   * the set is used only for lookup.
   */
  public AddResult replaceContacts(Long[] idArray) {
    if (idArray == null || idArray.length == 0) {
      return new AddResult();
    }

    Set<Long> idSet = new HashSet<Long>(Arrays.asList(idArray));
    int duplicated = 0;
    // 既に含まれている顧客は削除対象にする
    for (int i = contacts.size() - 1; i >= 0; i--) {
      if (idSet.contains(contacts.get(i).customerId)) {

        // 削除対象に
        ContactSlot removed = contacts.remove(i);
        if (removed.hasContactId()) {
          removedContacts.add(removed);
        }
        duplicated++;
      }
    }

    int startRow = contacts.size();

    for (Long customerId: idArray) {
      contacts.add(new ContactSlot(customerId));
    }

    return new AddResult(idArray.length, duplicated, startRow);
  }

  public Long[] getContactCustomerIds() {
    return new ArrayConverter<ContactSlot, Long>(Long.class) {
      @Override
      public Long convert(ContactSlot slot) {
        return slot.customerId;
      }
    }.convertCollection(contacts);
  }

  public void remove(int row) {
    ContactSlot slot = contacts.remove(row);
    if (slot.hasContactId()) {
      removedContacts.add(slot);
    }
  }

  public void clear() {
    for (ContactSlot slot: contacts) {
      if (slot.hasContactId()) {
        removedContacts.add(slot);
      }
    }
    contacts = new ArrayList<ContactSlot>();
  }

  /**
   * Non-static so its lookups use the editor's session; contactId is set only for slots loaded
   * from an existing row.
   */
  public class ContactSlot {

    private Long contactId;

    private Long customerId;

    private ContactSlot(Long customerId) {
      this.customerId = customerId;
    }

    private ContactSlot(Long contactId, Long customerId) {
      this.contactId = contactId;
      this.customerId = customerId;
    }

    public CustomerContact getContactRecord() {
      return session.findById(contactId);
    }

    public Customer getCustomer() {
      return session.findById(customerId);
    }

    public boolean hasContactId() {
      if (contactId != null) {
        return true;
      }
      return false;
    }

    /**
     * When no row is found for the slot, a new one tied to this set and customer is created;
     * either way the set's kind and trace id are copied so every row matches the saved set.
     */
    public void saveTo(ContactSet contactSet) {
      CustomerContact record = getContactRecord();
      if (record == null) {
        // 新規レコードをつくる
        @SuppressWarnings("unchecked")
        CustomerContact.CustomerContactStore store = session.getStore(CustomerContact.class);
        record = store.newRecord();
        record.cct_customer_id = customerId;
        record.cct_contact_set_id = contactSet.f_id;
      }

      // 共通項設定
      record.cct_contact_kind_id = contactSet.ccs_contact_kind_id;
      record.cct_trace_id = contactSet.ccs_trace_id;

      // DBに書き込み
      record.write(null);
    }

    /**
     * Only called for slots in removedContacts, all of which have a row id.
     */
    private void delete() {
      assert hasContactId();
      // 削除する
      getContactRecord().delete(null);
    }

  }

  /**
   * Deletion runs first, and the old trace is deleted only after the set has been rewritten to
   * point at the new one. Progress takes one step per deleted and per written slot. If a step
   * throws before commit, the finally block rolls back to the savepoint.
   */
  public ContactSet save(ProgressTracker progRoot, Terminal terminal, Staff staff) {
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    Transaction savept = session.savepoint();
    try {
      ProgressTracker progCounter = progRoot.createChild(null, removedContacts.size() + contacts.size());

      // 削除するリストを削除
      for (ContactSlot slot: removedContacts) {
        progCounter.inc();
        slot.delete();
      }

      // 古い情報はあるか？
      Trace oldTrace = null;
      if (contactSet == null) {
        // ContactSetレコードを新規作成
        @SuppressWarnings("unchecked")
        ContactSet.ContactSetStore store = session.getStore(ContactSet.class);
        contactSet = (store.newRecord());
      } else {
        // 古いトレースレコードを削除対象に
        // レコード自体は新たに作成
        oldTrace = contactSet.getTrace();
      }

      // トレース作成
      @SuppressWarnings("unchecked")
      Trace.TraceStore traceStore = session.getStore(Trace.class);
      Trace trace = traceStore.newTrace(terminal, staff);

      // 共通項設定
      contactSet.ccs_trace_id = trace.f_id;
      contactSet.ccs_title = title;
      contactSet.ccs_contact_kind_id = contactKind.f_id;

      // ContactSet書き込み
      contactSet.write(null);

      // 担当者書き込み
      for (ContactSlot slot: contacts) {
        progCounter.inc();
        slot.saveTo(contactSet);
      }

      // 削除する古いトレースがあるならば削除
      if (oldTrace != null) {
        oldTrace.delete(null);
      }

      savept.commit();

      progRoot.done();

    } finally {
      savept.rollback();
    }
    return contactSet;
  }
}
