/*
 * Lists reward operations as a ledger filtered by customer, month, operation kind and staff. Every
 * setter drops the cached entries. The next read of a total, the size or an entry then runs one
 * query that rebuilds the entry list and both totals together. Entries hold only operation ids and
 * fetch the record through the session when asked. addPoints records a new operation with its own
 * trace and appends it to the loaded list, and removeEntry deletes an operation and its trace.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.db.customer.RewardsOperation;
import com.cm55.gs.db.customer.RewardsOperation.RewardsOperationStore;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.List;

public class RewardLedger {

  private static final Logger log = LogFactory2.getLogger(RewardLedger.class);
  /** セッション */
  private Session session;

  /** 顧客 */
  private Customer customer;

  /** 月 */
  private YearMonth month;

  /** スタッフ */
  private Staff staff;

  /** 操作種類 */
  private RewardsOpeKind opeKind;

  /** エントリ */
  private List<RewardEntry> entries;

  /** 収入の合計 */
  private int incomeTotal;

  /** 支出の合計 */
  private int outcomeTotal;

  /**
   * コンストラクタ。 顧客が確定する場合にはこちらを使用。
   * 
   * @param customer
   */
  public RewardLedger(Customer customer) {
    this.session = customer.getSession();
    this.month = new YearMonth();
    // setCustomer also clears the cache, which is still null at this point, so here it only stores
    // the customer.
    setCustomer(customer);
  }

  /**
   * コンストラクタ。 顧客、月がUI上で選択される場合にはこちらを使用。
   * 
   * @param session
   */
  public RewardLedger(Session session) {
    this.session = session;
    // No customer filter applies until setCustomer is called, so a first load covers every
    // customer.
    this.month = new YearMonth();
  }

  /**
   * 顧客をセットする。
   * 
   * @param customer
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
    reset();
  }

  /**
   * 月をセットする。
   * 
   * @param month
   */
  public void setMonth(YearMonth month) {
    this.month = month;
    reset();
  }

  /**
   * 操作種別をセットする。
   * 
   * @param opeKind
   */
  public void setOpeKind(RewardsOpeKind opeKind) {
    this.opeKind = opeKind;
    reset();
  }

  /**
   * スタッフをセットする。
   * 
   * @param staff
   */
  public void setStaff(Staff staff) {
    this.staff = staff;
    reset();
  }

  public Customer getCustomer() {
    return customer;
  }

  public YearMonth getMonth() {
    return month;
  }

  public RewardsOpeKind getOpeKind() {
    return opeKind;
  }

  public Staff getStaff() {
    return staff;
  }

  /**
   * 収入合計を得る。
   * 
   * @return
   */
  public int getIncomeTotal() {
    loadEntries();
    return incomeTotal;
  }

  /**
   * 支出合計を得る。
   * 
   * @return
   */
  public int getOutcomeTotal() {
    loadEntries();
    return outcomeTotal;
  }

  /**
   * エントリの数を得る。
   * 
   * @return
   */
  public int size() {
    loadEntries();
    return entries.size();
  }

  /**
   * エントリを得る。
   * 
   * @param row
   * @return
   */
  public RewardEntry getEntry(int row) {
    loadEntries();
    return entries.get(row);
  }

  /**
   * リセットする。
   */
  public void reset() {
    entries = null;
  }

  /**
   * 必要があるならエントリをロードする。
   */
  protected void loadEntries() {
    if (entries != null)
      return;

    if (log.isTraceEnabled())
      log.trace("ensure month:" + month + ", customer:" + customer + ", opeKind:" + opeKind);

    // 条件句を構築
    List<Object> params = new ArrayList<>();
    // Each filter is added only when its value is set; with a null month, for example, every date
    // is listed. The customer, kind and staff ids are written into the SQL text. The month bounds
    // are bound in order to the two ? parameters.
    WhereClause w = new WhereClause();

    //顧客
    if (customer != null)
      w.add("cro_customer_id=" + customer.f_id);
    
    //月
    if (month != null) {
      w.add("trc_date between ? and ?");
      params.add(month.getStartDate());
      params.add(month.getEndDate());
    }
    
    //操作種別
    if (opeKind != null)
      w.add("cro_kind_id=" + opeKind.f_id);
    
    if (staff != null) {
      w.add("trc_staff_id=" + staff.f_id);
    }

    // The totals and the list are rebuilt together, so they always describe the same query result.
    incomeTotal = 0;
    outcomeTotal = 0;
    entries = new ArrayList<RewardEntry>();
    QueryResult result = session.query("select CRO.f_id, cro_amount from gs_cust_rewards_ope CRO "
        + "left outer join gs_trace TRC on TRC.f_id=cro_trace_id" + w.toString() + " order by trc_date, trc_time", params.toArray());
    try {
      while (result.next()) {
        Long id = (Long) result.getObject(0);
        int amount = result.getInt(1);
        entries.add(new RewardEntry(id));
        // Positive amounts add to income, and zero or negative amounts add to outcome, which
        // therefore stays at zero or below. Amounts 300, -120 and -80 give income 300 and outcome
        // -200.
        if (amount > 0) {
          incomeTotal += amount;
        } else {
          outcomeTotal += amount; // もともと負の値なので
        }
      }
    } finally {
      result.close();
    }
  }

  /**
   * 工業ポイントを増やす方向に作用するエントリを追加する。
   * 
   * @param staff
   * @param kind
   * @param points
   * @return
   */
  public int addPoints(Staff staff, RewardsOpeKind kind, GsMoney points) {
    Terminal terminal = Terminal.getCurrent();
    Transaction savept = session.savepoint();
    try {
      //新しくトレースを作成
      TraceStore traceStore = session.getStore(Trace.class);
      // Each operation gets a new trace for the current terminal and the given staff. The ledger's
      // month and staff filters read that trace's date and staff.
      Trace trace = traceStore.newTraceWith(terminal, staff, true);
      RewardsOperationStore opeStore = session.getStore(RewardsOperation.class);
      RewardsOperation ope = opeStore.newRecord();
      ope.cro_trace_id = trace.f_id;
      ope.cro_kind_id = kind.f_id;
      ope.cro_customer_id = customer.f_id;
      ope.cro_amount = points;
      ope.insert(null);
      savept.commit();

      // The entry is added at the end of the already loaded list, and the returned index is its
      // row. It is not sorted by date until the next reload orders rows by trace date and time.
      entries.add(new RewardEntry(ope.f_id));
      return entries.size() - 1;
    } finally {
      savept.rollback();
    }
  }

  public void removeEntry(int row) {
    RewardsOperation ope = getEntry(row).getOperation();

    Transaction savept = session.savepoint();
    try {
      // The operation is deleted before the trace it refers to, and both deletes share one
      // savepoint.
      ope.delete(null);
      ope.getTrace().delete(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /**
   * A row handle that keeps only the operation id, so each getOperation call fetches the record
   * again through the ledger's session.
   */
  public class RewardEntry {
    Long id;

    private RewardEntry(Long id) {
      this.id = id;
    }

    public RewardsOperation getOperation() {
      return (RewardsOperation) session.getRecord(id);
    }

    public Trace getTrace() {
      return getOperation().getTrace();
    }
  }

}
