/*
 * Filters customer trades by staff, sales category, customer and trade state, each optional, and
 * caches the matching ids in order of trace date and time. Setting any filter drops the cache, so
 * the next count or getTrade reruns the query. Entries hold only the id and ask the session for
 * the trade record each time.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

/**
 * 顧客伝票を条件で絞り込んだ一覧を表現する
 */
public class TradeListModel {

  private static final Logger log = LogFactory2.getLogger(TradeListModel.class);

  protected Session session;

  // 条件
  protected Staff staff;
  protected SalesCategory category;
  protected Customer customer;
  protected TradeState tradeState;

  public TradeListModel(Session session) {
    this.session = session;
  }

  public Staff getStaff() {
    return staff;
  }

  public void setStaff(Staff value) {
    this.staff = value;
    reset();
  }

  public SalesCategory getCategory() {
    return category;
  }

  public void setCategory(SalesCategory value) {
    this.category = value;
    reset();
  }

  public Customer getCustomer() {
    return customer;
  }

  public void setCustomer(Customer value) {
    this.customer = value;
    reset();
  }

  public TradeState getTradeState() {
    return tradeState;
  }

  public void setTradeState(TradeState state) {
    this.tradeState = state;
    reset();
  }

  public int count() {
    load(null);
    return trades.length;
  }

  public TradeRef getTrade(int row) {
    load(null);
    return trades[row];
  }

  public void reset() {
    trades = null;
  }

  /**
   * Null until load runs, and again after any setter calls reset.
   */
  protected TradeRef[] trades;

  /**
   * The tracker is optional; done is reported both when the cache is reused and after a fresh
   * load.
   */
  private void load(ProgressTracker progRoot) {
    if (progRoot == null)
      progRoot = new ProgressTracker();
    if (trades != null) {
      progRoot.done();
      return;
    }
    WhereClause where = new WhereClause();
    // A staff filter tests a column of the outer-joined trace, so trades with no trace row never
    // match it.
    if (staff != null)
      where.add("TR.trc_staff_id=" + staff.f_id);
    if (customer != null)
      where.add("CT.ctd_customer_id=" + customer.f_id);
    if (category != null)
      where.add("CT.ctd_category_id=" + category.f_id);
    // The state is stored as its enum ordinal, so reordering TradeState constants changes which
    // rows match.
    if (tradeState != null)
      where.add("CT.ctd_trade_state=" + tradeState.ordinal());

    // Trades without a trace row still appear when no staff filter is set, because of the left
    // outer join.
    Long[] tradeIds = session.queryValues(Long.class,
        "select CT.f_id from gs_cust_trade CT "
            + "left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id" + where
            + " order by TR.trc_date,TR.trc_time");
    trades = new ArrayConverter<Long, TradeRef>(TradeRef.class) {
      @Override
      public TradeRef convert(Long id) {
        return new TradeRef(id);
      }
    }.convertToArray(tradeIds);
    progRoot.done();
  }

  /**
   * Holds only the id, so the record is looked up in the session on every call.
   */
  public class TradeRef {
    private TradeRef(Long tradeId) {
      this.tradeId = tradeId;
    }

    public final Long tradeId;

    public CustomerTrade getCustomerTrade() {
      return (CustomerTrade) session.getRecord(tradeId);
    }

    /**
     * Reads the trade again through getCustomerTrade, then returns its trace.
     */
    public Trace getInfo() {
      return getCustomerTrade().getTrace();
    }
  }
}
