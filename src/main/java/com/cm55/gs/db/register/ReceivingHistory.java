/*
 * Lists the receivable payments taken on one trace date, meaning receivings not made on a sale and
 * marked receivable, for one terminal or for all terminals when it is null. slots() queries and
 * caches the records on first use, and setDate and setTerminal clear that cache. getTotalText sums
 * the cached records overall and per payment method into one line of text.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerReceiving;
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
 * ある日・ある端末の売掛入金の履歴。端末を指定しなければすべての端末。
 * 売掛入金は販売時でない入金（レジの売掛入金タブで受け取ったもの）。
 */
public class ReceivingHistory {

  private final Session session;
  private EDate date = new EDate();
  private Terminal terminal;
  /**
   * Null until the first query, and reset by both setters.
   */
  private List<Slot> slots;

  public ReceivingHistory(Session session) {
    this.session = session;
  }

  public EDate getDate() { return date; }
  public void setDate(EDate date) { this.date = date; slots = null; }

  public Terminal getTerminal() { return terminal; }
  public void setTerminal(Terminal terminal) { this.terminal = terminal; slots = null; }

  /** 履歴の一件 */
  public static class Slot {
    private final CustomerReceiving receiving;
    Slot(CustomerReceiving receiving) { this.receiving = receiving; }
    public CustomerReceiving getReceiving() { return receiving; }
  }

  private List<Slot> slots() {
    if (slots != null) return slots;
    CustomerReceiving.Store store = session.getStore(CustomerReceiving.class);
    List<Object> params = new ArrayList<>();
    params.add(date);
    // Both flags filter the rows: crc_on_sales=0 drops receivings made at a sale, and
    // crc_receivable=1 keeps only receivable payments.
    String sql = "select CRC.f_id from gs_cust_receiving CRC left outer join gs_trace TRC on TRC.f_id=CRC.crc_trace_id"
        + " where TRC.trc_date=? and CRC.crc_on_sales=0 and CRC.crc_receivable=1";
    if (terminal != null) {
      // The terminal clause and its id are added together, so the parameter list stays in
      // placeholder order.
      sql += " and TRC.trc_terminal_id=?";
      params.add(terminal.f_id);
    }
    sql += " order by TRC.trc_time, CRC.f_id";
    slots = new ArrayList<>();
    for (CustomerReceiving rec : store.queryRecordsWithParams(null, sql, params.toArray())) slots.add(new Slot(rec));
    return slots;
  }

  public int size() { return slots().size(); }
  public Slot getSlot(int index) { return slots().get(index); }

  /** 例：「3件 合計 1,500（現金：1,000 小切手：500）」 */
  public String getTotalText() {
    // Recomputed on every call from the cached records. Null method ids are allowed and listed
    // last.
    Map<Long, GsMoney> amounts = new TreeMap<>(Comparator.nullsLast(Comparator.<Long>naturalOrder()));
    GsMoney total = GsMoney.ZERO;
    for (Slot slot : slots()) {
      CustomerReceiving rec = slot.receiving;
      amounts.merge(rec.crc_method_id, rec.crc_amount, GsMoney::add);
      total = total.add(rec.crc_amount);
    }
    // Example: records of cash 1,000 and check 500 give a count of 2 and a total of 1,500. An
    // empty list gives 0件 plus the total, with no brackets.
    StringBuilder b = new StringBuilder().append(size()).append("件 合計 ").append(total);
    if (amounts.isEmpty()) return b.toString();
    b.append("（");
    boolean first = true;
    for (Map.Entry<Long, GsMoney> e : amounts.entrySet()) {
      CustomerPayMethod method = session.findById(e.getKey());
      if (!first) b.append(" ");
      b.append(method == null ? "" : method.cpm_name).append("：").append(e.getValue());
      first = false;
    }
    return b.append("）").toString();
  }
}
