/*
 * Manages reward-point rows in gs_cust_rewards, either for one customer or, when built from a
 * session alone, for all customers combined. addRewards inserts one row, and canRedeem and redeem
 * walk the customer's positive rows in ascending id from the setting's earliest period, consuming
 * each amount in turn. load groups sums by month or by year, following the setting's unit, into
 * sorted slots and splits them into valid and expired totals. Every write calls reset so the next
 * read rebuilds, and the customer-only methods throw UnsupportedOperationException in aggregate
 * mode.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerReward.CustomerRewardTable;
import com.cm55.gs.db.customer.CustomerReward.MonthPeriod;
import com.cm55.gs.db.customer.CustomerReward.RewardPeriod;
import com.cm55.gs.db.customer.CustomerReward.RewardUnit;
import com.cm55.gs.db.customer.CustomerReward.Setting;
import com.cm55.gs.db.customer.CustomerReward.YearPeriod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * リベートポイントの管理情報を扱う。
 */
public class RewardsModel {

  private static final Logger log = LogFactory2.getLogger(RewardsModel.class);

  /**
   * One period with the summed amount of its rows; the raw cast lets compareTo work on the
   * wildcard-typed period, and validity is decided by the model's setting.
   */
  public class RewardsSlot implements Comparable<RewardsSlot> {

    private RewardsSlot(RewardPeriod<?> period, GsMoney avail) {
      this.period = period;
      this.amount = avail;
    }

    @Override
    public int compareTo(RewardsSlot that) {
      return ((RewardPeriod) period).compareTo(that.period);
    }

    public boolean isValid() {
      return setting.isValidPeriod(period);
    }

    private final RewardPeriod<?> period;
    private final GsMoney amount;

    public RewardPeriod<?> getPeriod() {
      return period;
    }

    public GsMoney getAmount() {
      return amount;
    }
  }

  private Session session;

  /** 顧客。null時は集計モード */
  private Customer customer;

  /** 設定 */
  private Setting setting;

  private RewardsSlot[] slots;

  private GsMoney expiredTotal;

  private GsMoney validTotal;

  /**
   * 集計モード
   */
  public RewardsModel(Session session) {
    this.session = session;
    setting = Setting.load(session);
  }

  /**
   * ポイント設定を返す
   */
  public Setting getSetting() {
    return setting;
  }

  /**
   * 顧客毎
   */
  public RewardsModel(Customer customer) {
    // The assert only fires when assertions are enabled; otherwise a null customer fails at
    // getSession.
    assert customer != null;
    this.session = customer.getSession();
    this.customer = customer;
    setting = Setting.load(session);
  }

  /**
   * 顧客を返す。null時は全体集計モード
   */
  public Customer getCustomer() {
    return customer;
  }

  /**
   * 現時点でのポイント期間を返す
   */
  public RewardPeriod<?> getCurrentPeriod() {
    return setting.getEarliestPeriod();
  }

  /**
   * リベートポイントを加算する。
   */
  public CustomerReward addRewards(GsMoney rewards) {
    if (log.isTraceEnabled())
      log.trace("addRewards " + rewards);
    if (customer == null)
      throw new UnsupportedOperationException();

    // Zero or negative amounts insert nothing and return null.
    if (rewards.compareTo(GsMoney.ZERO) <= 0) {
      return null;
    }

    YearMonth month = new YearMonth();
    CustomerRewardTable rewardsStore = session.getStore(CustomerReward.class);
    CustomerReward rewardsRec = rewardsStore.newRecord();
    rewardsRec.crd_customer_id = customer.f_id;
    rewardsRec.crd_amount = rewards;
    rewardsRec.setPeriod(month);
    rewardsRec.insert(null);
    // Drops cached slots so totals include the new row.
    reset();
    return rewardsRec;
  }

  /**
   * リベートポイント解約ができるかどうかを判定する。
   * 
   * @param rewards リベートポイント
   * @return 解約可能な場合はtrue 不可能な場合はfalse
   */
  public boolean canRedeem(GsMoney rewards) {
    // Simulates a redemption without writing. With rows of 300 and 500, a request of 700 leaves
    // -100 and returns true, while 900 leaves 100 and returns false.
    assert rewards.compareTo(GsMoney.ZERO) >= 0;
    if (customer == null)
      throw new UnsupportedOperationException();
    CustomerRewardTable store = session.getStore(CustomerReward.class);

    Long[] ids = findRewardIds();
    for (Long id : ids) {
      CustomerReward rec = store.findRecord(id);
      // A non-null result from fetch on any candidate row ends the check with false.
      if (rec.fetch(null) != null)
        return false;
      // The session keeps the records it has read, also in its earlier transactions, so the amount
      // is read again from the row now held: another window may have changed it since.
      QueryResult qr = session.query("select * from gs_cust_rewards where f_id=?", id);
      try {
        if (qr.next()) store.loadRecord(rec, qr);
      } finally {
        qr.close();
      }
      rewards = rewards.subtract(rec.crd_amount);
      if (rewards.compareTo(GsMoney.ZERO) <= 0)
        break;
    }
    // True also when there are no candidate rows and the request is zero.
    if (rewards.isPositive())
      return false;
    return true;
  }

  /**
   * リベートポイントを解約する。
   */
  public void redeem(GsMoney rewards) {
    // Meant to follow a true canRedeem: if the rows run short, the loop ends with a positive
    // remainder and only the assertion reports it.
    assert rewards.compareTo(GsMoney.ZERO) >= 0;
    if (customer == null)
      throw new UnsupportedOperationException();
    CustomerRewardTable store = session.getStore(CustomerReward.class);

    Long[] ids = findRewardIds();
    for (Long id : ids) {
      CustomerReward rec = store.findRecord(id);
      // Takes the smaller of what is left and the row's amount. With rows of 300 and 500 and a
      // request of 400, the first row drops to zero and is deleted, and the second keeps 400 and
      // is written.
      GsMoney consume = rewards.min(rec.crd_amount);
      rec.crd_amount = rec.crd_amount.subtract(consume);
      if (rec.crd_amount.isPositive()) {
        rec.write(null);
      } else {
        rec.deleteRecord(null);
      }
      rewards = rewards.subtract(consume);
      if (rewards.compareTo(GsMoney.ZERO) <= 0) {
        break;
      }
    }
    assert rewards.compareTo(GsMoney.ZERO) <= 0;
    reset();
  }

  /**
   * Picks the customer's rows with a positive amount and, when the setting has an earliest period,
   * only those at or after it, compared by crd_month for a monthly period and by crd_year
   * otherwise.
   */
  private Long[] findRewardIds() {
    WhereClause where = new WhereClause();
    where.add("crd_amount > 0");
    where.add("crd_customer_id = " + customer.f_id);
    RewardPeriod<?> eve = setting.getEarliestPeriod();
    if (eve != null) {
      // Any period that is not a MonthPeriod is cast to YearPeriod, so another RewardPeriod type
      // would throw ClassCastException.
      if (eve instanceof MonthPeriod) {
        where.add("crd_month >= " + ((MonthPeriod) eve).getYearMonth().toInt());
      } else {
        where.add("crd_year>=" + ((YearPeriod) eve).year);
        return session.queryValues(Long.class, "select f_id from gs_cust_rewards" + where
            + " order by f_id");
      }
      return session.queryValues(Long.class,
          "select f_id from gs_cust_rewards" + where + " order by f_id");
    } else {
      return session.queryValues(Long.class,
          "select f_id from gs_cust_rewards" + where + " order by f_id");

    }
  }

  // ////////////////////////////////////////
  // 
  // 集計
  // 
  // ////////////////////////////////////////

  public GsMoney getExpiredTotal() {
    load(null);
    return expiredTotal;
  }

  public GsMoney getValidTotal() {
    load(null);
    return validTotal;
  }

  public int count() {
    load(null);
    return slots.length;
  }

  public RewardsSlot getSlot(int row) {
    load(null);
    return slots[row];
  }

  private void reset() {
    slots = null;
  }

  /**
   * A null tracker gets a throwaway one; done is called on both the cached and the loaded path.
   */
  public void load(ProgressTracker progRoot) {
    if (progRoot == null)
      progRoot = new ProgressTracker();
    if (slots != null) {
      progRoot.done();
      return;
    }
    WhereClause where = new WhereClause();
    if (customer != null) {
      where.add("crd_customer_id=" + customer.f_id);
    }

    Map<RewardPeriod<?>, RewardsSlot> slotMap = new HashMap<>();

    // Monthly sums are keyed by crd_month and the rest by crd_year, and both read the sum as an
    // int.
    if (setting.getUnit() == RewardUnit.MONTHLY) {
      QueryResult qr = session
          .executeQuery("select crd_month, sum(crd_amount) from gs_cust_rewards" + where
              + " group by crd_month");

      try {
        while (qr.next()) {
          YearMonth month = new YearMonth(qr.getInt(0));
          RewardPeriod<?> period = new MonthPeriod(month);
          GsMoney amount = new GsMoney(qr.getInt(1));
          RewardsSlot slot = new RewardsSlot(period, amount);
          slotMap.put(period, slot);
        }

      } finally {
        qr.close();
      }
    } else {
      QueryResult qr = session
          .executeQuery("select crd_year, sum(crd_amount) from gs_cust_rewards" + where
              + " group by crd_year");
      try {
        while (qr.next()) {
          int year = qr.getInt(0);
          RewardPeriod<?> period = new YearPeriod(year);
          GsMoney amount = new GsMoney(qr.getInt(1));
          RewardsSlot slot = new RewardsSlot(period, amount);
          slotMap.put(period, slot);
        }

      } finally {
        qr.close();
      }
    }

    // HashMap order is arbitrary, so the slots are sorted by period before anyone reads them by
    // index.
    this.slots = slotMap.values().toArray(new RewardsSlot[0]);
    Arrays.sort(slots);

    expiredTotal = GsMoney.ZERO;
    validTotal = GsMoney.ZERO;
    // Each slot's whole sum goes to exactly one of the two totals, according to the setting's
    // validity test for its period.
    for (RewardsSlot slot : this.slots) {
      if (slot.isValid()) {
        validTotal = validTotal.add(slot.getAmount());
      } else {
        expiredTotal = expiredTotal.add(slot.getAmount());
      }
    }

    progRoot.done();
  }
}
