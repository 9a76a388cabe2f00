/*
 * Lists one customer's valid trades, optionally only those with receivable money above zero, and
 * totals their receivable money. The list is read lazily on first access and cached. Changing the
 * customer or the filter drops the cache so the next call reloads.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 一人の顧客の有効な取引と、その売掛残高。未入金（売掛残高のある）取引だけに絞ることもできる。古い順。
 */
public class UnreceivedList {

  /** 取引一件 */
  public static class Slot {
    private final CustomerTrade trade;
    Slot(CustomerTrade trade) {
      this.trade = trade;
    }
    public CustomerTrade getTrade() {
      return trade;
    }
  }

  private final Session session;
  private Customer customer;
  /**
   * Starts true, so only trades with receivable money are listed until the caller turns the filter
   * off.
   */
  private boolean unreceivedOnly = true;
  private List<Slot> slots;

  public UnreceivedList(Session session) {
    this.session = session;
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
    slots = null;
  }

  public boolean isUnreceivedOnly() {
    return unreceivedOnly;
  }

  public void setUnreceivedOnly(boolean value) {
    unreceivedOnly = value;
    slots = null;
  }

  private List<Slot> slots() {
    if (slots != null) return slots;
    slots = new ArrayList<>();
    // With no customer, the cached list is empty and no query runs.
    if (customer == null) return slots;
    CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
    CustomerTrade[] trades = store.getRecordsWithParams(null,
        "ctd_customer_id=? and ctd_valid=1" + (unreceivedOnly? " and ctd_receivable_money>0":""), customer.f_id);
    // Sorted by ascending f_id, which the class takes as oldest first.
    Arrays.sort(trades, Comparator.comparingLong(trade -> trade.f_id));
    for (CustomerTrade trade: trades) slots.add(new Slot(trade));
    return slots;
  }

  public int size() {
    return slots().size();
  }

  public Slot get(int row) {
    return slots().get(row);
  }

  /** 売掛残高の合計 */
  public GsMoney getTotal() {
    GsMoney total = GsMoney.ZERO;
    // Sums only the listed trades, so the total follows the current filter and customer.
    for (Slot slot: slots()) total = total.add(slot.trade.getReceivableMoney());
    return total;
  }
}
