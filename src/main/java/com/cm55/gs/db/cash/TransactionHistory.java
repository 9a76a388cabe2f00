/*
 * Lists the register cash activities recorded on one trace date, for one terminal or, when the
 * terminal is null, for all terminals, and totals them by payment method. slots() runs the query
 * on first use and caches the records. setDate and setTerminal drop that cache, so the next count,
 * slot or total reads the database again. getReceivedTotal and getDisbursedTotal both walk the
 * same cached list. Totals turns the per-method sums into one line of text, looking up method
 * names through the session.
 */
package com.cm55.gs.db.cash;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ある日・ある端末のレジ入出金の履歴。端末を指定しなければすべての端末。
 * 入金計・出金計は取り消されていない入出金の金種ごとの合計。
 */
public class TransactionHistory {

  private final Session session;
  private EDate date = new EDate();
  private Terminal terminal;
  /**
   * Cached query result. Null means it has not been loaded yet, or that a setter has made it
   * stale.
   */
  private List<Slot> slots;

  public TransactionHistory(Session session) {
    this.session = session;
  }

  public EDate getDate() { return date; }
  public void setDate(EDate date) { this.date = date; slots = null; }

  public Terminal getTerminal() { return terminal; }
  public void setTerminal(Terminal terminal) { this.terminal = terminal; slots = null; }

  /** 履歴の一件 */
  public static class Slot {
    private final CashTransaction record;
    Slot(CashTransaction record) { this.record = record; }
    public CashTransaction getRecord() { return record; }
  }

  private List<Slot> slots() {
    if (slots != null) return slots;
    CashTransaction.Store store = session.getStore(CashTransaction.class);
    // The where clause tests trace columns, so an activity with no matching trace row has a null
    // trc_date and never matches. Ordering by trace time and then by id keeps activities with
    // equal times in a fixed order.
    String sql = "select RAC.f_id from gs_regi_activity RAC left outer join gs_trace TRC on TRC.f_id=RAC.rac_trace_id"
        + " where TRC.trc_date=?" + (terminal == null ? "" : " and TRC.trc_terminal_id=?")
        + " order by TRC.trc_time, RAC.f_id";
    // Parameters follow the placeholders in order: the date always, and the terminal id only when
    // the terminal clause was added to the SQL.
    Object[] params = terminal == null ? new Object[] { date } : new Object[] { date, terminal.f_id };
    slots = new ArrayList<>();
    for (CashTransaction rec : store.queryRecordsWithParams(null, sql, params)) slots.add(new Slot(rec));
    return slots;
  }

  public int getSlotCount() { return slots().size(); }
  public Slot getSlot(int index) { return slots().get(index); }

  public Totals getReceivedTotal() { return totalOf(CashTransactionType.RECEIVED); }
  public Totals getDisbursedTotal() { return totalOf(CashTransactionType.DISBURSED); }

  private Totals totalOf(CashTransactionType type) {
    Totals totals = new Totals();
    for (Slot slot : slots()) {
      CashTransaction rec = slot.record;
      // Cancelled activities and activities of the other type are skipped. merge adds to the
      // method's running sum, so cash 1,000 and cash 500 become one cash entry of 1,500.
      if (!rec.rac_active || rec.getType() != type) continue;
      totals.amounts.merge(rec.rac_method_id, rec.rac_amount, GsMoney::add);
    }
    return totals;
  }

  /** 金種ごとの合計 */
  public static class Totals {
    /**
     * Keyed by method id. A null id is allowed and sorts after all others, so format lists the
     * methods in ascending id order.
     */
    final Map<Long, GsMoney> amounts = new TreeMap<>(Comparator.nullsLast(Comparator.<Long>naturalOrder()));

    public GsMoney getTotal() {
      GsMoney total = GsMoney.ZERO;
      for (GsMoney m : amounts.values()) total = total.add(m);
      return total;
    }

    /** 例：「入金計 1,500（現金：1,000 小切手：500）」 */
    public String format(Session session, String label) {
      StringBuilder b = new StringBuilder(label).append(" ").append(getTotal());
      // With no entries the text is only the label and the total, without the bracketed breakdown.
      if (amounts.isEmpty()) return b.toString();
      b.append("（");
      boolean first = true;
      for (Map.Entry<Long, GsMoney> e : amounts.entrySet()) {
        CustomerPayMethod method = session.findById(e.getKey());
        if (!first) b.append(" ");
        // A method id that finds no record still prints its amount, with an empty name before the
        // colon.
        b.append(method == null ? "" : method.cpm_name).append("：").append(e.getValue());
        first = false;
      }
      return b.append("）").toString();
    }
  }
}
