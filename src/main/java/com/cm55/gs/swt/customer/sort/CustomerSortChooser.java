/*
 * Gives the customer list a sort menu with two orders, by customer code and by reading (yomi).
 * Each option supplies its menu name and a comparator from CustomerComparators, and the
 * constructor passes both to SortMenuPanel.
 */
package com.cm55.gs.swt.customer.sort;

import com.cm55.gs.bl.billing.CustomerComparators;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.SortComparator;
import com.cm55.gs.swt.SortMenuPanel;

/**
 * 顧客リストの並び順を選択できる。
 *
 */
public class CustomerSortChooser extends SortMenuPanel<Customer> {

  /**
   * Fixes the sorter type to Customer so both options fit in one SortOption array.
   */
  abstract static public class SortOption extends Sorter<Customer> {
  }

  public CustomerSortChooser() {
    setSorters(new SortOption[] {
      new CodeSortOption(),
      new KanaSortOption()
    });
  }
  
  static public class CodeSortOption extends SortOption {
    @Override
    public String getName() { return "コード順"; }
    @Override
    public SortComparator<Customer> createComparator() {
      return CustomerComparators.byCustomerCode();
    }
  }

  static public class KanaSortOption extends SortOption {
    @Override
    public String getName() { return "よみ順"; }
    @Override
    public SortComparator<Customer> createComparator() { return CustomerComparators.byCustomerYomi(); }
  }

}
