/*
 * Supplies two SortComparator instances for Customer records: one orders by the integer cst_code,
 * the other by the getYomi string through its natural compareTo.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.SortComparator;

public class CustomerComparators {

  public static SortComparator<Customer> byCustomerCode() {
    return new SortComparator<Customer>() {
      @Override
      public int doCompare(Customer customer1, Customer customer2) {
        // The sign of the code difference gives the order, e.g. codes 5 and 12 give -7, so
        // customer 5 sorts first.
        return customer1.cst_code - customer2.cst_code;
      }
    };
  }
  
  public static SortComparator<Customer> byCustomerYomi() {
    return new SortComparator<Customer>() {
      @Override
      public int doCompare(Customer customer1, Customer customer2) {
        return customer1.getYomi().compareTo(customer2.getYomi());
      }
    };
  }
  
}
