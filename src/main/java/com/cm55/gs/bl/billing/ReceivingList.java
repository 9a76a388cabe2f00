/*
 * Finds the ids of customer receiving records matching a set of filters: pay method, bank,
 * customer, terminal, whether on-sales records are included, and date. The ids are cached, and
 * every setter calls reset, so getIds runs the query again after any change. Date and month
 * exclude each other, and loadIds asserts that exactly one of them is set.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.YearMonth;

import java.util.ArrayList;

/**
 * 入金リスト 抽出検索する
 * 
 * 年月と支払い方法
 */
public class ReceivingList {

  private static final Logger log = LogFactory2.getLogger(ReceivingList.class);

  protected Session session;

  protected boolean includesOnSales;

  protected YearMonth month;

  protected EDate date;

  /** 顧客 */
  protected Customer customer;

  /** 支払方法 */
  protected CustomerPayMethod method;

  /** 銀行 */
  protected Bank bank;

  /** ターミナル */
  protected Terminal terminal;

  protected Long [] ids;

  public ReceivingList(Session session) {
    this.session = session;
  }

  /**
   * 日付を設定する
   */
  public void setDate(EDate date) {
    // Setting a date clears the month, and setMonth does the reverse, which keeps the assertion in
    // loadIds true.
    this.date = date;
    this.month = null;
    reset();
  }

  public EDate getDate() {
    return date;
  }

  /**
   * 月を設定する
   */
  public void setMonth(YearMonth month) {
    this.month = month;
    date = null;
    reset();
  }

  public YearMonth getMonth() {
    return month;
  }

  /**
   * 支払方法を設定する
   */
  public void setMethod(CustomerPayMethod method) {
    this.method = method;
    reset();
  }

  public CustomerPayMethod getMethod() {
    return method;
  }

  /**
   * 顧客を設定する
   */
  public void setCustomer(Customer customer) {
    this.customer = customer;
    reset();
  }

  public Customer getCustomer() {
    return customer;
  }

  /**
   * 銀行を設定する
   */
  public void setBank(Bank bank) {
    this.bank = bank;
    reset();
  }

  public Bank getBank() {
    return bank;
  }

  /**
   * ターミナルを設定する
   */
  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
    reset();
  }

  public Terminal getTerminal() {
    return terminal;
  }

  /**
   * 即時入出も含むかどうか
   */
  public void setIncludesOnSales(boolean value) {
    includesOnSales = value;
    reset();
  }

  public boolean isIncludesOnSales() {
    return includesOnSales;
  }

  public Long [] getIds() {
    loadIds();
    return ids;
  }

  public void reset() {
    ids = null;
  }

  protected void loadIds() {
    // 年月、または日を指定
    assert date != null ^ month != null;

    if (ids != null)
      return;

    if (log.isTraceEnabled()) {
      log.trace("ensure");
    }
    // 検索パラメータを収集しSQLを組み立てる
    Session.WhereClause where = new Session.WhereClause();
    ArrayList<Object> params = new ArrayList<Object>();

    // 入金方法
    if (method != null) {
      where.add("R.crc_method_id=" + method.f_id);
      // The bank filter applies only when the method belongs to the BANK system. A bank set
      // together with any other method is ignored.
      if (method.matchesSystem(CustomerPayMethod.PayMethodSystem.BANK) && bank != null) {
        where.add("R.crc_bank_id=" + bank.f_id);
      }
    }

    // 即時入出金も含むかどうか
    if (log.isTraceEnabled())
      log.trace("includesOnSales:" + includesOnSales);

    // includesOnSales defaults to false, so on-sales receivings are left out unless it is turned
    // on.
    if (!includesOnSales)
      where.add("R.crc_on_sales=0");

    // 顧客が指定されている場合
    if (customer != null)
      where.add("R.crc_customer_id=" + customer.f_id);

    // ターミナルが指定されている場合
    if (terminal != null)
      where.add("T.trc_terminal_id=" + terminal.f_id);

    // 日付
    if (date != null) {
      where.add("T.trc_date=?");
      // The date is bound as a parameter, while ids are written directly into the clause text.
      params.add(date);
    }

    // The trace join supplies the terminal and date filters and the ordering by trace date then
    // time.
    ids = session.selectValues(Long.class,
        "select R.f_id from "
            + "gs_cust_receiving R " +
            "left outer join gs_trace T on T.f_id=R.crc_trace_id " +
            where.toString() + " "
            + "order by T.trc_date, T.trc_time", params.toArray());
  }
}
