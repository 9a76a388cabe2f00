/*
 * Lazily loads the IDs of valid customer trades joined to traces for one date, and optionally one
 * terminal, ordered by trace date and time. It wraps each ID in a TraceEntry. setDate and
 * setTerminal store their value and drop the cached entries, so the next size or get runs the
 * query again. Each TraceEntry resolves its trade, then customer, trace, terminal and staff
 * through the session on first access and keeps them.
 */
package com.cm55.gs.bl.trace;

import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 端末ごと（未指定ならすべて）に、日ごとのトレースリストをとる
 */
public class TraceList {
  
  private static final Logger log = LogFactory2.getLogger(TraceList.class);
  
  private Session session;
  
  private CountingDay countingDay;
  
  private EDate date;
  /** NULL:すべてから取得される */
  private Terminal terminal;
  private TraceEntry[] entries;
  
  /** セッションを指定して構築する。日付と端末は別途設定する。 */
  public TraceList(Session session) {
    this.session = session;
    // Date conditions are built from this CountingDay, which is fetched once per list.
    countingDay = Preference.getPreference(session, CountingDay.class, true);
  }
  
  public CountingDay getCountingDay() {
    return countingDay;
  }
  
  public EDate getDate() { return date; }
  
  /**
   * 日付を指定する。
   */
  public void setDate(EDate date) {
    this.date = date;
    reset();
  }
  
  public Terminal getTerminal() { return terminal; }
  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
    reset();
  }

  public void reset() {
    // Only clears the cache; the query runs on the next size or get.
    entries = null;
  }
  
  /**
   * 取得数
   */
  public int size() {
    load();
    return entries.length;
  }

  /**
   * エントリを取得する
   */
  public TraceEntry get(int row) {
    load();
    // row must be in 0..size()-1, or an ArrayIndexOutOfBoundsException is thrown.
    return entries[row];
  }
  
  private void load() {
    // Cached entries are reused until reset.
    if (entries != null) return;

    long start = System.currentTimeMillis();
    List<Object> params = new ArrayList<Object>();
    Session.WhereClause where = new Session.WhereClause();
    // With no terminal, traces of every terminal are included.
    if (terminal != null) {
      where.add("trc_terminal_id="+terminal.f_id);
    }
    where.add("ctd_valid=1");
    where.add(countingDay.dateCondition(date, "trc_date", "trc_time", params));
    
    // dateCondition adds its bind values to params while returning its SQL fragment, and those
    // values are passed with the query. The outer join combined with ctd_valid=1 keeps only traces
    // that have a valid trade.
    String sql =
        "select CTD.f_id "+   
        " from gs_trace TRC "+
        " left outer join gs_cust_trade CTD on CTD.ctd_trace_id=TRC.f_id"+
        where+
        " order by TRC.trc_date,TRC.trc_time";
     
    if (log.isTraceEnabled()) {
      log.trace("sql:"+sql);
      for (Object p: params) log.trace("  "+p);
    }
    // IDs arrive in trace date and time order, which the entries keep.
    Long[] ids = session.selectArray(Long.class, sql, params.toArray(new Object[0]));
    entries = new ArrayConverter<Long, TraceEntry>(TraceEntry.class) {
      @Override
      public TraceEntry convert(Long id) {
        return new TraceEntry(id);
      }
    }.convertToArray(ids);
    if (log.isTraceEnabled()) log.trace("time "+(System.currentTimeMillis()-start));
  }
  
  public class TraceEntry implements Serializable {
    public Long tradeId;
    private CustomerTrade trade;
    private Trace trace;
    private Terminal terminal;
    private Staff staff;
    private Customer customer;
    
    private TraceEntry(Long id) {
      this.tradeId = id;
    }
    
    public CustomerTrade getTrade() {
      if (trade == null) {
        trade = (CustomerTrade)session.findById(tradeId);
      }
      return trade;
    }
    
    public Customer getCustomer() {
      if (customer == null) {
        // Goes through getTrade, so the first call can cost two fetches.
        customer = (Customer)session.findById(getTrade().ctd_customer_id);
      }
      return customer; 
    }
    
    public Trace getTrace() {
      if (trace == null) {
        trace = (Trace)session.findById(getTrade().ctd_trace_id);
      }
      return trace;
    }
    
    public Terminal getTerminal() {
      if (terminal == null) {
        // Terminal and staff are read from the trace's columns, so they need getTrade and getTrace
        // first.
        terminal = (Terminal)session.findById(getTrace().trc_terminal_id);
      }
      return terminal;
    }
    
    public Staff getStaff() {
      if (staff == null) {
        staff = (Staff)session.findById(getTrace().trc_staff_id);
      }
      return staff;
    }
  }
}
