/*
 * Loads one customer's sales sums for the periods covered by the chosen SumSpan and exposes them
 * as slots, oldest first, together with count and amount totals. slots() builds the array on first
 * use and caches it. setCustomer and setSumSpan drop the cache, so the next read queries again.
 * With no customer, size is zero.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.counting.CustomerSalesSum;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 一人の顧客の期間ごとの売上（顧客別売上集計）。集計期間の単位（日・月・年）ごとに、今日までの期間分を古い順に並べる。
 */
public class SalesSummary {

  /** 一期間の売上 */
  public class SummarySlot {
    public final CustomerSalesSum sum;
    SummarySlot(CustomerSalesSum sum) {
      this.sum = sum;
    }
    /** 期間の名前 */
    public String getName() {
      EDate date = sum.scs_date;
      // The name format follows the span's range. Month 5 of year Y gives "Y/05" and month 11
      // gives "Y/11". A year range gives just the year, and any other range uses the date's own
      // string form.
      switch (sumSpan.range) {
      case MONTH: return date.getYear() + "/" + (date.getMonth() < 10? "0":"") + date.getMonth();
      case YEAR: return date.getYear() + "";
      default: return date.toString();
      }
    }
    /** 取引回数 */
    public int getCount() {
      return sum.scs_trade_count;
    }
    /** 販売金額（込） */
    public GsPrice getAmount() {
      return sum.scs_sales_price;
    }
  }

  private final Session session;
  private Customer customer;
  private SumSpan sumSpan = SumSpan.MONTHS_12;
  private SummarySlot[] slots;

  public SalesSummary(Session session) {
    this.session = session;
  }

  public Customer getCustomer() {
    return customer;
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
    slots = null;
  }

  public SumSpan getSumSpan() {
    return sumSpan;
  }

  public void setSumSpan(SumSpan sumSpan) {
    this.sumSpan = sumSpan;
    slots = null;
  }

  private SummarySlot[] slots() {
    if (slots != null) return slots;
    if (customer == null) return slots = new SummarySlot[0];
    // The date span is computed from today when the array is built, so a cached array keeps the
    // span from that moment.
    DateSpan span = sumSpan.getDateSpan(new EDate());
    CustomerSalesSum.CustomerSalesSumUpdater store = session.getStore(CustomerSalesSum.class);
    // The range is matched by enum ordinal, so stored scs_range values depend on the declaration
    // order of that enum.
    CustomerSalesSum[] sums = store.getRecordsWithParams(null,
        "scs_customer_id=? and scs_range=? and scs_date between ? and ?",
        customer.f_id, sumSpan.range.ordinal(), span.getStart(), span.getEnd());
    // Sorted by scs_date ascending, so slot 0 is the oldest period.
    Arrays.sort(sums, Comparator.comparing((CustomerSalesSum s) -> s.scs_date));
    slots = new SummarySlot[sums.length];
    for (int i = 0; i < sums.length; i++) slots[i] = new SummarySlot(sums[i]);
    return slots;
  }

  public int size() {
    return slots().length;
  }

  public SummarySlot getSlot(int row) {
    return slots()[row];
  }

  public int getTotalCount() {
    int total = 0;
    for (SummarySlot slot: slots()) total += slot.getCount();
    return total;
  }

  public GsPrice getTotalAmount() {
    GsPrice total = GsPrice.ZERO;
    for (SummarySlot slot: slots()) total = total.add(slot.getAmount());
    return total;
  }
}
