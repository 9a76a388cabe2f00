/*
 * Loads every pay allocation of one customer receiving at construction and exposes them as indexed
 * rows, each giving the allocation and its trade.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 一件の入金がどの取引に消し込まれたかの一覧。
 */
public class Allocations {

  /** 消し込み一件 */
  public static class Row {
    private final PayAllocation allocation;
    Row(PayAllocation allocation) {
      this.allocation = allocation;
    }
    public PayAllocation getPayAllocation() {
      return allocation;
    }
    public CustomerTrade getTrade() {
      return allocation.getTrade();
    }
  }

  private final Row[] rows;

  public Allocations(CustomerReceiving receiving) {
    PayAllocation.PayAllocationStore store = receiving.getSession().getStore(PayAllocation.class);
    PayAllocation[] recs = store.getRecordsWithParams(null, "cpa_cust_receiving_id=? order by f_id", receiving.f_id);
    // Sorting by f_id in memory gives the rows a fixed ascending ID order for index access through
    // rowAt.
    Arrays.sort(recs, Comparator.comparingLong(rec -> rec.f_id));
    rows = new Row[recs.length];
    for (int i = 0; i < recs.length; i++) rows[i] = new Row(recs[i]);
  }

  public int getRowCount() {
    return rows.length;
  }

  public Row rowAt(int row) {
    return rows[row];
  }
}
