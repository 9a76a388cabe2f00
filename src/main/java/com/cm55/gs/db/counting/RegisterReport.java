/*
 * Builds register totals for each terminal over a counting period from three queries on gs_trace,
 * each filtered by the CountingDay condition: trade sales and returns, customer receivings, and
 * register cash activities. Each result row goes to its terminal's report through of(), and method
 * amounts go into a five-slot long array per method id. add merges reports, which is how the
 * single-terminal constructor and the monthly or yearly sums are formed. Display rows come from
 * valueSlots, which is rebuilt on every call, and from methodSlots, which only getMethodCount
 * fills; getMethodSlot and getCashTypeSlot need that call first.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ProgressTracker;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * レジ集計。一つの端末の、一つの集計日（または月・年）の売上・返品と、金種ごとの入出金。
 * <p>
 * 金種ごとの列は、販売入金(+)、返金(-)、純売上、売掛入金(+)、入金(+)、出金(-)、合計。
 * 合計は純売上＋売掛入金＋入金－出金で、レジの中にあるはずの金額の増減となる。
 * 集計値はシリアライズして{@link RegisterReportSum}に格納され、{@link #add}で月・年に合算される。
 */
public class RegisterReport implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 売上件数 */
  public int salesTotalItems;

  /** 売上金額(込) */
  public long salesTotal;

  /** 返品件数 */
  public int returnTotalItems;

  /** 返品金額(込) */
  public long returnTotal;

  /** 原価(別) */
  public double costTotal;

  /** 粗利 */
  public double grossProfit;

  /** 金種ID→金額。[販売入金, 返金, 売掛入金, 入金, 出金]。金種の無い行はnullの金種IDで最後 */
  private final TreeMap<Long, long[]> methods = new TreeMap<>(Comparator.nullsLast(Comparator.<Long>naturalOrder()));

  /**
   * Indexes into each method's long[5]. REFUND holds refunds as positive amounts, and MethodSlot
   * subtracts them.
   */
  private static final int SALES = 0, REFUND = 1, RECEIVABLE = 2, IN = 3, OUT = 4;

  /** 金種の表示行。getMethodCountで作られる */
  private transient List<MethodSlot> methodSlots;

  /** 空の集計 */
  public RegisterReport() {
  }

  /** 端末・集計日の集計を作成する */
  public RegisterReport(ProgressTracker progress, Session session, EDate countingDate, Terminal terminal) {
    // All terminals are computed and only this terminal's report is kept. If the terminal had no
    // rows, the report stays all zero. The terminal must be non-null because its f_id is read.
    RegisterReport r = makeForDate(progress, session, countingDate).get(terminal.f_id);
    if (r != null) add(r);
  }

  /** 集計日の端末ごとの集計 */
  public static Map<Long, RegisterReport> makeForDate(ProgressTracker progress, Session session, EDate countingDate) {
    if (progress == null) progress = new ProgressTracker();
    CountingDay countingDay = Preference.getPreference(session, CountingDay.class, true);
    Map<Long, RegisterReport> map = new HashMap<>();

    // 売上と返品。返品の取引は原価を持たないので、返品商品の数量×元の取引商品の原価を引く（粗利と同じく返品は負）
    List<Object> params = new ArrayList<>();
    // buildCondition appends its bind values to params and returns the SQL fragment. params is
    // cleared before each later call so that each query gets only its own values.
    String when = countingDay.buildCondition(countingDate, "trc_date", "trc_time", params);
    // Column 5 is the cost of the returned goods: the original trade line's cost price times the
    // returned quantity, summed over the return's lines. It is null when there are no lines, and
    // number() turns that into 0.
    QueryResult qr = session.query(
        "select trc_terminal_id, ctd_return_trade_id, ctd_sales_price, ctd_cost_price, ctd_gross_profit," +
        " (select sum(CTG.ctg_cost_price*CRG.crg_quantity) from gs_cust_return_goods CRG" +
        " join gs_cust_trade_goods CTG on CTG.f_id=CRG.crg_cust_trade_goods_id where CRG.crg_cust_trade_id=CTD.f_id)" +
        " from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=CTD.ctd_trace_id" +
        " where " + when + " and CTD.ctd_valid=1", params.toArray());
    try {
      while (qr.next()) {
        RegisterReport r = of(map, (Long)qr.getObject(0));
        long price = number(qr.getNumber(2)).longValue();
        // A null return-trade id marks a sale. Otherwise the row is a return, and its original
        // cost is subtracted. Gross profit is added in both cases, using the row's own stored
        // value.
        if (qr.getObject(1) == null) {
          r.salesTotalItems++;
          r.salesTotal += price;
          r.costTotal += number(qr.getNumber(3)).doubleValue();
        } else {
          r.returnTotalItems++;
          r.returnTotal += price;
          r.costTotal -= number(qr.getNumber(5)).doubleValue();
        }
        r.grossProfit += number(qr.getNumber(4)).doubleValue();
      }
    } finally {
      qr.close();
    }

    // 取引の入金（お釣りを除いた額）。売上時の入金は販売入金(負なら返金)、それ以外は売掛入金
    params.clear();
    when = countingDay.buildCondition(countingDate, "trc_date", "trc_time", params);
    qr = session.query(
        "select trc_terminal_id, crc_method_id, crc_on_sales, crc_amount" +
        " from gs_trace TRC left outer join gs_cust_receiving CRC on TRC.f_id=CRC.crc_trace_id" +
        " where " + when + " and CRC.f_id is not null",
        params.toArray());
    try {
      while (qr.next()) {
        long[] m = of(map, (Long)qr.getObject(0)).methodOf((Long)qr.getObject(1));
        long amount = number(qr.getNumber(3)).longValue();
        // Example: a receiving on sales of 1,200 adds 1,200 to SALES, one on sales of −300 adds
        // 300 to REFUND, and any receiving not on sales goes to RECEIVABLE whatever its sign.
        boolean onSales = flag(qr.getObject(2));
        if (!onSales) m[RECEIVABLE] += amount;
        else if (amount >= 0) m[SALES] += amount;
        else m[REFUND] -= amount;
      }
    } finally {
      qr.close();
    }

    // レジの入出金
    params.clear();
    when = countingDay.buildCondition(countingDate, "trc_date", "trc_time", params);
    qr = session.query(
        "select trc_terminal_id, rac_method_id, rac_type, sum(rac_amount)" +
        " from gs_trace TRC left outer join gs_regi_activity RAC on TRC.f_id=RAC.rac_trace_id" +
        " where " + when + " and RAC.rac_active=1 group by trc_terminal_id, rac_method_id, rac_type",
        params.toArray());
    try {
      while (qr.next()) {
        long[] m = of(map, (Long)qr.getObject(0)).methodOf((Long)qr.getObject(1));
        long amount = number(qr.getNumber(3)).longValue();
        // rac_type is compared with the ordinal of RECEIVED. Any other type value is counted as
        // money out.
        if (number(qr.getNumber(2)).intValue() == com.cm55.gs.db.cash.CashTransactionType.RECEIVED.ordinal()) m[IN] += amount;
        else m[OUT] += amount;
      }
    } finally {
      qr.close();
    }
    // progress.done() is called only after all three queries have been read and closed.
    progress.done();
    return map;
  }

  /**
   * Accepts a Boolean column or a numeric one, where non-zero means true. Null means false.
   */
  private static boolean flag(Object o) {
    if (o instanceof Boolean) return (Boolean)o;
    return o != null && ((Number)o).intValue() != 0;
  }

  /**
   * Null values, such as a SUM over no rows, count as 0.
   */
  private static Number number(Number n) {
    return n == null ? Integer.valueOf(0) : n;
  }

  private static RegisterReport of(Map<Long, RegisterReport> map, Long terminalId) {
    // Reports are created on first sight of a terminal id. A null id gets its own entry, since
    // HashMap allows it.
    return map.computeIfAbsent(terminalId, id -> new RegisterReport());
  }

  private long[] methodOf(Long methodId) {
    // A null method id is allowed as a key, because the map's comparator puts nulls last.
    return methods.computeIfAbsent(methodId, id -> new long[5]);
  }

  /** 他の集計を合算する */
  public void add(RegisterReport that) {
    // A null argument is ignored. Method arrays are added slot by slot into this report's arrays,
    // and an array is created for a method that only the other report has.
    if (that == null) return;
    salesTotalItems += that.salesTotalItems;
    salesTotal += that.salesTotal;
    returnTotalItems += that.returnTotalItems;
    returnTotal += that.returnTotal;
    costTotal += that.costTotal;
    grossProfit += that.grossProfit;
    for (Map.Entry<Long, long[]> e : that.methods.entrySet()) {
      long[] m = methodOf(e.getKey());
      for (int i = 0; i < m.length; i++) m[i] += e.getValue()[i];
    }
    // Dropped so that a later getMethodCount rebuilds the rows from the merged amounts.
    methodSlots = null;
  }

  private static String money(double value) {
    // The value is rounded first and then grouped, so 1234.5 prints as 1,235.
    return new DecimalFormat("#,##0").format(Math.round(value));
  }

  /////////////////////////////////////////////////////////////////////////////
  // 集計行
  /////////////////////////////////////////////////////////////////////////////

  /** 集計の一行。原価に関する行はcost */
  public static class Slot {
    public final String name;
    public final String value;
    public final boolean cost;
    /** costと同じ */
    public final boolean costInfo;
    public Slot(String name, String value, boolean cost) {
      this.name = name;
      this.value = value;
      this.cost = cost;
      this.costInfo = cost;
    }
  }

  public static class ValueSlot extends Slot {
    public ValueSlot(String name, String value, boolean cost) {
      super(name, value, cost);
    }
  }

  /**
   * Built anew on each call, so rows always show the current fields. Net sales adds returnTotal to
   * salesTotal rather than subtracting it. Only the cost and gross-profit rows are flagged as
   * cost.
   */
  private List<ValueSlot> valueSlots() {
    return Arrays.asList(
        new ValueSlot("売上件数", Integer.toString(salesTotalItems), false),
        new ValueSlot("売上金額", money(salesTotal), false),
        new ValueSlot("返品件数", Integer.toString(returnTotalItems), false),
        new ValueSlot("返品金額", money(returnTotal), false),
        new ValueSlot("純売上", money(salesTotal + returnTotal), false),
        new ValueSlot("原価", money(costTotal), true),
        new ValueSlot("粗利", money(grossProfit), true));
  }

  public int getValueCount() { return valueSlots().size(); }
  public ValueSlot getValueSlot(int index) { return valueSlots().get(index); }
  /**
   * The general slot accessors return the value rows.
   */
  public int getSlotCount() { return getValueCount(); }
  public Slot getSlot(int index) { return getValueSlot(index); }

  /////////////////////////////////////////////////////////////////////////////
  // 金種別
  /////////////////////////////////////////////////////////////////////////////

  /**
   * 金種の一行。値は名称、販売入金、返金、純売上、売掛入金、入金、出金、合計。
   */
  public static class MethodSlot {
    public final String name;
    protected final long[] amounts;

    MethodSlot(String name, long[] amounts) {
      this.name = name;
      // Holds the same array that the report keeps in its methods map, not a copy.
      this.amounts = amounts;
    }

    public boolean isEmpty() {
      for (long a : amounts) if (a != 0) return false;
      return true;
    }

    /** 純売上 */
    private long netSales() { return amounts[SALES] - amounts[REFUND]; }

    /** 合計 */
    private long total() { return netSales() + amounts[RECEIVABLE] + amounts[IN] - amounts[OUT]; }

    public String getSales() { return money(amounts[SALES]); }
    public String getRefund() { return money(amounts[REFUND]); }
    public String getNetSales() { return money(netSales()); }
    public String getCreditSales() { return money(amounts[RECEIVABLE]); }
    public String getDeposit() { return money(amounts[IN]); }
    public String getWithdrawal() { return money(amounts[OUT]); }
    public String getTotal() { return money(total()); }

    public String[] getValues() {
      return new String[] {
        name, getSales(), getRefund(), getNetSales(), getCreditSales(), getDeposit(), getWithdrawal(), getTotal()
      };
    }
  }

  public static class CashTypeSlot extends MethodSlot {
    CashTypeSlot(String name, long[] amounts) {
      super(name, amounts);
    }
  }

  /** 金種の行数。金種名を得るためにセッションが必要 */
  public int getMethodCount(Session session) {
    CustomerPayMethod.CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
    List<Map.Entry<Long, long[]>> entries = new ArrayList<>(methods.entrySet());
    List<CustomerPayMethod> payMethods = new ArrayList<>();
    // A null method id gets no lookup. A record that is not found also leaves null, and such rows
    // are named (不明).
    for (Map.Entry<Long, long[]> e : entries) payMethods.add(e.getKey() == null ? null : store.findRecord(e.getKey()));
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < entries.size(); i++) order.add(i);
    // Rows are ordered by display order, and rows without a pay method sort last as MAX_VALUE.
    // List.sort is stable, so equal display orders keep ascending method id order.
    order.sort((a, b) -> {
      CustomerPayMethod x = payMethods.get(a), y = payMethods.get(b);
      return Integer.compare(x == null ? Integer.MAX_VALUE : x.cpm_display_order, y == null ? Integer.MAX_VALUE : y.cpm_display_order);
    });
    methodSlots = new ArrayList<>();
    for (int i : order) {
      CustomerPayMethod pm = payMethods.get(i);
      methodSlots.add(new CashTypeSlot(pm == null ? "(不明)" : pm.cpm_name, entries.get(i).getValue()));
    }
    return methodSlots.size();
  }

  /**
   * getMethodCount must have been called since the last add. Otherwise this list is null or built
   * from the old amounts.
   */
  public MethodSlot getMethodSlot(int index) { return methodSlots.get(index); }

  public int getCashTypeCount(Session session) { return getMethodCount(session); }

  /**
   * The cast holds because getMethodCount creates only CashTypeSlot rows.
   */
  public CashTypeSlot getCashTypeSlot(int index) { return (CashTypeSlot)methodSlots.get(index); }
}
