/*
 * Lazily loads the contacts that belong to no contact set, for one customer or for all customers
 * when none is set, ordered by contact number, and serves them by row. setCustomer drops the
 * cached list, so the next count or getContact call runs the query again. removeContact deletes a
 * record together with its trace and returns the row to select next.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.db.customer.CustomerContact.CustomerContactStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerContactList {

  private static final Logger log = LogFactory2.getLogger(CustomerContactList.class);

  private Session session;

  public Customer customer;

  private List<CustomerContact> list;

  public CustomerContactList(Session s) {
    this.session = s;
  }

  public void setCustomer(Customer c) {
    this.customer = c;
    // Clearing the cache is what makes the next read reload for the new customer.
    list = null;
  }

  public Customer getCustomer() {
    return customer;
  }

  public int count() {
    loadContacts();
    return list.size();
  }

  public CustomerContact getContact(int row) {
    loadContacts();
    return list.get(row);
  }

  public int addContact(CustomerContact record) {
    list.add(record);
    return list.size() - 1;
  }

  public int removeContact(int row) {
    CustomerContact record = getContact(row);
    record.deleteWithTrace(null);
    list.remove(row);
    // Keeps the returned row inside the shorter list. Removing row 2 of 3 leaves size 2, so row
    // becomes 1. Removing the only row returns -1.
    if (row >= list.size())
      --row;
    return row;
  }

  private void loadContacts() {
    if (list != null)
      return;
    // Contacts that have a contact set id are excluded. The customer filter is added only when a
    // customer is set, so a null customer lists every such contact.
    WhereClause clause = new WhereClause();
    clause.add("cct_contact_set_id is null");
    if (customer != null)
      clause.add("cct_customer_id=" + customer.f_id);

    CustomerContactStore ctcStore = session.getStore(CustomerContact.class);

    StringBuilder buf = new StringBuilder();
    buf.append("select CCT.f_id from gs_cust_contact CCT ");
    // With the outer join, contacts without a matching gs_trace row are still returned. The
    // clause's string form is appended after the join.
    buf.append("left outer join gs_trace TRC on TRC.f_id=cct_trace_id");
    buf.append(clause).append(" order by cct_number");
    CustomerContact[] recs = ctcStore.queryRecords((ProgressTracker) null, buf.toString());
    
    list = new ArrayList<CustomerContact>();
    list.addAll(Arrays.asList(recs));
  }
}
