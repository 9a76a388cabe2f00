/*
 * Builds a row view of one customer and its related customers. setCustomer looks up the related
 * ids and wraps each customer in a Slot, which reads its reward points and receivable sum from the
 * stores. It then totals those sums.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;

/**
 * Holds a customer plus its related customers as rows, with the sum of their receivable balances
 * kept in total.
 */
public class CustomerGroup {
  
  private static final Logger log = LogFactory2.getLogger(CustomerGroup.class);
  
  protected Session session;
  protected Customer customer;
  protected Slot[] slots;  
  protected int total;
  
  public CustomerGroup(Session session) {
    this.session = session;
    this.slots = new Slot[0];
  }
  
  public void setCustomer(Customer customer) {
    this.customer = customer;
    
    // A null customer clears the rows and the total, so size() becomes 0.
    if (customer == null) {
      slots = new Slot[0];
      total = 0;
      return;
    }
    
    // Row 0 is always the selected customer. Related customers follow in the order findRelatedIds
    // returns them.
    ArrayList<Slot> list = new ArrayList<>();
    list.add(new Slot(customer));
    
    Customer.CustomerStore custStore = session.getStore(Customer.class); 
    for (Long otherId: custStore.findRelatedIds(customer.f_id)) {
      list.add(new Slot(custStore.findRecord(otherId)));
    }
    
    slots = list.toArray(new Slot[0]);
    // Total is recomputed from scratch on every call, so it never carries over balances from a
    // previous customer.
    total = 0;
    // For example, receivables of 1000, 500 and 0 across three slots give a total of 1500.
    for (Slot slot: slots) {
      total += slot.receivable;
    }
  }
  
  public Customer getCustomer() { return customer; }
  
  public int size() { return slots.length; }
  
  public Slot getSlot(int row) { return slots[row]; }
  
  public int getTotal() { return total; }
  
  public class Slot {
    public final Customer customer;
    public final int count;
    private final int receivable;
    /**
     * Both values are read once, here. Later trades show only after setCustomer builds new slots.
     */
    private Slot(Customer customer) {
      this.customer = customer;
      count = customer.getRewardPoints();
      CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
      receivable = tradeStore.sumReceivableByCustomer(customer.f_id);
    }
    /** 売掛残高（円） */
    public Number receivable() {
      return receivable;
    }
  }
}
