/*
 * Keeps an in-memory list of customer contact kinds, loaded in full from the store when the object
 * is built, and keeps it aligned with the database. Each add, rename or delete first writes or
 * deletes the record and then updates the list, so row indexes keep matching the records.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.db.customer.CustomerContactKind.CustomerContactKindStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerCategoryList {
  
  private static final Logger log = LogFactory2.getLogger(CustomerCategoryList.class);
  
  private Session session;
  private List<CustomerContactKind>list;
  
  public CustomerCategoryList(Session s) {
    this.session = s;
    list = new ArrayList<CustomerContactKind>();
    CustomerContactKindStore cckStore = s.getStore(CustomerContactKind.class);
    // The array from getAllRecords is copied into an ArrayList so add and delete can change its
    // size; the list is not reloaded afterwards.
    list.addAll(Arrays.asList(cckStore.getAllRecords(null)));
  }
  
  public int count() {
    return list.size();
  }
  public CustomerContactKind getCategory(int row) {
    return list.get(row);
  }
  
  public void add(String name) {
    CustomerContactKindStore cckStore = session.getStore(CustomerContactKind.class);
    CustomerContactKind rec = cckStore.newRecord();
    rec.cck_name = name;
    rec.write(null);
    list.add(rec);
  }
  
  public void setName(int row, String name) {
    CustomerContactKind rec = getCategory(row);
    rec.cck_name = name;
    rec.write(null);
  }
  
  public void delete(int row) {
    CustomerContactKind rec = getCategory(row);
    rec.delete(null);
    // The list entry is removed only after the record's delete returns, so a delete that throws
    // leaves the row in place.
    list.remove(row);
  }

  

}
