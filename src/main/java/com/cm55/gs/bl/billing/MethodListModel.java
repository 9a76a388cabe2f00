/*
 * Holds an editable, ordered list of customer pay methods, first read with findAllSorted. Removal
 * deletes the record at once, while add and the two moves only change the list and set the dirty
 * flag. save then renumbers every method from zero in list order and writes each one. Each edit
 * returns the row to select next.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerPayMethod.CustomerPayMethodStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MethodListModel {

  private static final Logger log = LogFactory2.getLogger(MethodListModel.class);

  private List<CustomerPayMethod> methods;
  private boolean dirty;
  
  public MethodListModel(Session session) {
    CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
    methods = new ArrayList<>(Arrays.asList(methodStore.findAllSorted()));
  }
  public int count() {
    return methods.size();
  }
  
  public CustomerPayMethod getMethod(int row) {
    return methods.get(row);    
  }
  
  /**
   * The delete happens here, not in save, and dirty is not set. The returned row stays put unless
   * the last row went: removing row 2 of 3 returns 1, and removing the only row returns -1.
   */
  public int removeMethod(int row) {
    CustomerPayMethod method = getMethod(row);
    method.deleteRecord(null);
    methods.remove(row);
    if (row>=methods.size()) row--;
    return row;
  }
  
  /**
   * The new method is only in memory until save writes it.
   */
  public int addMethod(CustomerPayMethod method) {          
    methods.add(method);
    dirty = true;
    return methods.size()-1;
  }
   
  public int moveUp(int row) {
    if (row <= 0) return row;
    CustomerPayMethod method = methods.remove(row);
    --row;
    methods.add(row, method);
    dirty = true;
    return row;    
  }
  /**
   * Row size-1 is already last and comes back unchanged, as do negative rows; with 3 methods,
   * moveDown(2) returns 2.
   */
  public int moveDown(int row) {
    if (row < 0 || row >= methods.size()-1) return row;
    CustomerPayMethod method = methods.remove(row);
    ++row;
    methods.add(row, method);
    dirty = true;
    return row;
  }
  /**
   * Without an add or a move nothing is written; otherwise three methods get display orders 0, 1
   * and 2.
   */
  public void save() {
    if (!dirty) return;
    int displayOrder = 0;
    for (CustomerPayMethod method: methods) {
      method.cpm_display_order = displayOrder++;
      method.write(null);      
    }
  }
}
