/*
 * Builds a monthly summary of points received, points paid, rewards granted and rewards used. Four
 * queries each return one total per trace date, and each total is added to the slot for that
 * date's year and month; the slots are then sorted by month. The result is cached in monthSlots,
 * and getCount and getMonth load it on first use with a new tracker, so later calls return at
 * once. A month appears only if at least one query returns a date within it.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerPayMethod.CustomerPayMethodStore;
import com.cm55.gs.db.customer.CustomerPayMethod.PayMethodSystem;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ReceivableMonthlySummary {

  private static final Logger LOG = LogFactory2.getLogger(ReceivableMonthlySummary.class);

  private Session session;

  /**
   * Stays null until the first load; once set, it is never rebuilt.
   */
  private MonthSlot[] monthSlots;

  public ReceivableMonthlySummary(Session session) {
    this.session = session;
  }

  public int getCount() {
    loadSummary(null);
    return monthSlots.length;
  }

  public MonthSlot getMonth(int row) {
    loadSummary(null);
    return monthSlots[row];
  }

  /**
   * 一覧をを作成する
   */
  public void loadSummary(ProgressTracker progRoot) {

    // A null tracker is replaced so the calls on it below can run; on the cached path the tracker
    // is just marked done.
    if (progRoot == null) progRoot = new ProgressTracker();
    if (monthSlots != null) {
      progRoot.done();
      return;
    }

    // A local class that creates a month's slot the first time a date in that month is seen and
    // returns that same slot after that.
    class MonthSlotMap {

      Map<YearMonth, MonthSlot> map = new HashMap<>();

      MonthSlot slotFor(YearMonth month) {
        MonthSlot slot = map.get(month);
        if (slot == null) {
          slot = new MonthSlot(month);
          map.put(month, slot);
        }
        return slot;
      }
    }
    MonthSlotMap slotMap = new MonthSlotMap();

    // progArray gets one child tracker for each of the four queries below.
    ProgressTracker progArray = progRoot.createChild(null, 4);
    ProgressTracker progPointsIn = progArray.createChild(null, 1);

    // ポイント受領
    QueryResult pointsInRows = session.query(
        "select trc_date, sum(crc_point_amount) from gs_cust_receiving CRC"
        + " left outer join gs_trace TRC on TRC.f_id=crc_trace_id" + " where crc_point_amount <> 0"
        + " group by trc_date");
    try {
      while (pointsInRows.next()) {
        progPointsIn.reportActivity();
        EDate date = pointsInRows.getDate(0);
        MonthSlot slot = slotMap.slotFor(new YearMonth(date));
        // Only rows with a nonzero crc_point_amount are summed; daily totals of 300 and 200 in the
        // same month give that month 500.
        slot.pointsReceived += pointsInRows.getNumber(1).doubleValue();
      }
    } finally {
      pointsInRows.close();
    }
    progPointsIn.done();

    ProgressTracker progPointsOut = progArray.createChild(null, 1);

    // ポイント払い
    CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
    // Points paid are the receiving amounts whose method is the POINTS pay method; its id is put
    // straight into the query text.
    CustomerPayMethod pointsMethod = methodStore.findBySystem(PayMethodSystem.POINTS);
    QueryResult pointsOutRows = session.query("select trc_date, sum(crc_amount) from gs_cust_receiving CRC"
        + " left outer join gs_trace TRC on TRC.f_id=crc_trace_id" + " where crc_method_id=" + pointsMethod.f_id
        + " group by trc_date");
    try {
      while (pointsOutRows.next()) {
        progPointsOut.reportActivity();
        EDate date = pointsOutRows.getDate(0);
        MonthSlot slot = slotMap.slotFor(new YearMonth(date));
        slot.pointsPaid += pointsOutRows.getNumber(1).doubleValue();
      }
    } finally {
      pointsOutRows.close();
    }
    progPointsOut.done();

    ProgressTracker progRewardsGranted = progArray.createChild(null, 1);

    // ポイント付加
    QueryResult grantedRows = session.query("select trc_date, sum(cro_amount) from gs_cust_rewards_ope CRO"
        + " left outer join gs_trace TRC on TRC.f_id=cro_trace_id" + " where cro_amount > 0" + " group by trc_date");
    try {
      while (grantedRows.next()) {
        progRewardsGranted.reportActivity();
        EDate date = grantedRows.getDate(0);
        MonthSlot slot = slotMap.slotFor(new YearMonth(date));
        // Positive cro_amount rows count as granted rewards.
        slot.rewardsGranted += grantedRows.getNumber(1).doubleValue();
      }
    } finally {
      grantedRows.close();
    }
    progRewardsGranted.done();

    ProgressTracker progRewardsUsed = progArray.createChild(null, 1);
    // ポイント使用
    QueryResult usedRows = session.query("select trc_date, sum(cro_amount) from gs_cust_rewards_ope CRO"
        + " left outer join gs_trace TRC on TRC.f_id=cro_trace_id" + " where cro_amount < 0" + " group by trc_date");
    try {
      while (usedRows.next()) {
        progRewardsUsed.reportActivity();
        EDate date = usedRows.getDate(0);
        MonthSlot slot = slotMap.slotFor(new YearMonth(date));
        // The daily sum here is negative, so it is subtracted to keep rewardsUsed positive: a
        // daily total of -150 adds 150.
        slot.rewardsUsed -= usedRows.getNumber(1).doubleValue();
      }
    } finally {
      usedRows.close();
    }
    progRewardsUsed.done();

    // ソートする
    monthSlots = slotMap.map.values().toArray(new MonthSlot[0]);
    // Orders the slots by YearMonth, so row 0 is the earliest month.
    Arrays.sort(monthSlots, new Comparator<MonthSlot>() {
      @Override public int compare(MonthSlot a, MonthSlot b) {
        return a.month.compareTo(b.month);
      }
    });

    progRoot.done();
  }

  public class MonthSlot {

    private MonthSlot(YearMonth month) {
      this.month = month;
    }

    private YearMonth month;

    public YearMonth getMonth() {
      return month;
    }

    /**
     * Totals are kept as double while adding and turned into GsMoney only when read.
     */
    private double pointsReceived;

    private double pointsPaid;

    private double rewardsGranted;

    private double rewardsUsed;

    public GsMoney getPointsReceived() {
      return new GsMoney(pointsReceived);
    }

    public GsMoney getPointsPaid() {
      return new GsMoney(pointsPaid);
    }

    public GsMoney getRewardsGranted() {
      return new GsMoney(rewardsGranted);
    }

    public GsMoney getRewardsUsed() {
      return new GsMoney(rewardsUsed);
    }

    public GsMoney getBalance() {
      // Received minus paid plus granted minus used; for 1000, 300, 50 and 20 the balance is 730.
      return new GsMoney(pointsReceived - pointsPaid + rewardsGranted - rewardsUsed);
    }
  }
}
