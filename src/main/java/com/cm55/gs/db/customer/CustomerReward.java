/*
 * Stores reward points per customer and period, with a Setting kept in the preference store that
 * controls eligibility, whether periods are monthly or yearly, how much money earns one point, and
 * how many periods points stay valid. Both table queries first ask Setting for the earliest
 * still-valid period and count only rows at or after it; a lifetime of 0 removes that limit.
 * sumAmountsByCustomer totals valid points for each customer and keeps only totals that match a
 * span condition. getBalance totals one customer's valid points and reports the amount held in the
 * oldest period together with the last period in which it stays valid, which RewardBalance renders
 * as a message. pointsFor derives the points for a payment when its pay method allows them.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 顧客ポイント
 */
@TableMapping(tableName="gs_cust_rewards", keyClass=CustomerReward.CustomerRewardTable.class,
 sequenceName="crd")
public class CustomerReward extends Record {

  /** ポイント対象の顧客へのリンク */
  @Column(referenceTo=Customer.class, description="対象顧客ID")
  public Long crd_customer_id;
  
  /** ポイント対象期間：西暦年 */
  @Column(description="対象西暦年")
  public int crd_year;

  /** ポイント対象期間：西暦年＊１２＋月－１ */
  @Column(description="対象月：西暦年＊１２＋月－１")
  public int crd_month;
  
  /** ポイント数 */
  @Column(description="ポイント数", type=Integer.class)
  public GsMoney crd_amount;
  
  /**
   * Both fields are set together, so either column can be used in SQL comparisons; the month index
   * grows by one per month across year boundaries.
   */
  public void setPeriod(YearMonth month) {
    this.crd_year = month.getYear();
    this.crd_month = month.getMonthIndex();
  }
    
  @Bean
  public static class Setting implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean registerOnly;
    
    /** 顧客がポイント対象か調べる */
    public boolean isEligible(Customer customer) {
      // A null customer is never eligible; when registerOnly is false, every non-null customer is.
      if (customer == null) return false;
      if (!registerOnly) return true;
      return customer.cst_rewards_register;
    }    
    
    /**
     * Ordinal of RewardUnit; the default of 0 means MONTHLY.
     */
    public int type;
    
    public void setUnit(RewardUnit value) {
      this.type = value.ordinal();
    }
    public RewardUnit getUnit() {
      return RewardUnit.values()[this.type];
    }
    
    /**
     * １ポイント当たりの金額
     */
    public int perAmount;

    /**
     * Counted in units of type, so the default of 24 means 24 months or 24 years; 0 means points
     * never expire.
     */
    public int lifetime = 24;
    
    public Setting() {
    }
        
      
    /** 対象期間が有効か調べる */
    public boolean isValidPeriod(RewardPeriod<?> period) {
      
      // MonthPeriodであれば
      if (period instanceof MonthPeriod) {
        // Any period that is not a MonthPeriod is cast to YearPeriod, and the helper asserts that
        // the configured unit matches the period kind.
        return isMonthValid(((MonthPeriod)period).month);
      } else {
        return isValid(((YearPeriod)period).year);
      }
    }
    
    /** 対象期間の月が有効かどうか調べる */
    private boolean isMonthValid(YearMonth month) {
      assert(getUnit() == RewardUnit.MONTHLY);
      if (lifetime == 0) return true;
      YearMonth thisMonth = new YearMonth();
      // Valid only if strictly after the month lifetime months back; with a lifetime of 24, the
      // month 24 back is invalid and the month 23 back is valid, matching getEarliestPeriod.
      if (month.compareTo(thisMonth.addMonths(-lifetime)) > 0) return true;
      return false;
    }
    
    /** 対象期間の年度が有効かどうか調べる */
    private boolean isValid(int year) {
      assert(getUnit() == RewardUnit.YEARLY);
      if (lifetime == 0) return true;
      int thisYear = new EDate().getYear();
      // With a lifetime of 2, the current year and the year before satisfy year > thisYear - 2.
      if (year - (thisYear - lifetime) > 0) return true;
      return false;
    }
    

    
    /** 
     * 有効なポイントのうち、最も古い期間を取得する。有効期限を考慮しない場合、
     * 取得できる期間はnullになる
     * */
    public RewardPeriod<?> getEarliestPeriod() {
      
      // null tells callers to apply no lower bound on periods.
      if (lifetime == 0) return null;
      YearMonth month = new YearMonth();
      
      if (getUnit() == RewardUnit.YEARLY) {
        int year = month.getYear();
        // The current period counts as one of the lifetime periods; yearly with a lifetime of 3
        // gives the current year minus 2.
        return new YearPeriod(year-(lifetime-1));
      } else {
        return new MonthPeriod(month.addMonths(-(lifetime-1)));
      }
      
    }
    
    public RewardPeriod<?> getExpiryPeriod(RewardPeriod<?> period) {
      
      // Returns the last period in which points of the given period are still valid; for monthly
      // with a lifetime of 24, points of month M last through M+23.
      if (lifetime == 0) return null;
      
      if (period instanceof YearPeriod) {
        var yearly = (YearPeriod)period;
        return new YearPeriod(yearly.getYear()+(lifetime-1));
      }
      var monthly = (MonthPeriod)period;
      return new MonthPeriod(monthly.month.addMonths(lifetime-1));      
    }
    
    public static Setting load(Session session) {
      Preference.PreferenceStore prefStore = session.getStore(Preference.class);
      // The setting is read from the preference store on every call, so changes must go through
      // save to be seen by later loads.
      return prefStore.getOrCreateInstance(Setting.class, true);
    }
    
    public static void save(Session session, Setting setting) {
      Preference.PreferenceStore prefStore = session.getStore(Preference.class);
      prefStore.savePreference(Setting.class, setting);
    }
    
    public GsMoney calcPoints(GsPrice price) {
      if (perAmount <= 0) return GsMoney.ZERO;
      // Integer division drops any remainder; with a perAmount of 100, a price of 250 gives 2
      // points. A perAmount of zero or less disables points.
      return new GsMoney(price.getAmount().getValue().intValue() / perAmount);
    }
  }
  
  public enum RewardUnit {
    MONTHLY("月単位"),
    YEARLY("年単位");
    
    public final String desc;
    private RewardUnit(String desc) {
      this.desc = desc;
    }
  }
  
  /**
   * The self-referencing type parameter lets each subclass compare only against its own kind.
   */
  public static abstract class RewardPeriod<T extends RewardPeriod<T>> implements Comparable<T> {}
  
  public static class MonthPeriod extends RewardPeriod<MonthPeriod> {
    
    private final YearMonth month;
    
    public MonthPeriod(YearMonth value) {
      month = value;
    }
    
    public MonthPeriod(int y, int m) {
      month = new YearMonth(y, m);
    }
    
    public int getYear() {
      return month.getYear();
    }
    
    public int getMonth() {
      return month.getMonth();
    }
    
    public YearMonth getYearMonth() {
      return month;
    }
    
    @Override
    public int hashCode() {
      return month.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
      // Equality and hashCode depend only on the wrapped month, so equal months work as map keys.
      if (!(o instanceof MonthPeriod)) return false;
      return month.equals(((MonthPeriod)o).month);
    }
    
    @Override
    public String toString() {
      return month.toString();
    }

    @Override
    public int compareTo(MonthPeriod that) {
      return this.month.compareTo(that.month);
    }
  }

  public static class YearPeriod extends RewardPeriod<YearPeriod> {
    
    public final int year;
    
    public YearPeriod(int value) {
      this.year = value;
    }
    
    public int getYear() {
      return year;
    }
    
    @Override
    public int hashCode() {
      return year;
    }
    
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof YearPeriod)) return false;
      if (this.year == ((YearPeriod)o).year) return true;
      return false;
    }
    
    @Override
    public String toString() {
      return ""+year;
    }
    
    @Override
    public int compareTo(YearPeriod that) {
      return this.year - that.year;
    }
  }
  
 
  public static class CustomerRewardTable extends RecordStore<CustomerReward> {
    public CustomerRewardTable(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
            
    public Map<Long, Integer> sumAmountsByCustomer(IntSpan span) {
      var map = new HashMap<Long, Integer>();
      var setting = Setting.load(session);
      
      // ポイントの有効期限を調べる
      RewardPeriod<?> eve = setting.getEarliestPeriod();
      
      // 有効期限をふまえたクエリを考える
      var where = new Session.WhereClause();
      // With no earliest period, no condition is added and every stored row is summed.
      if (eve != null) {
        if (eve instanceof MonthPeriod) {
          where.add("crd_month >= "+((MonthPeriod)eve).getYearMonth().getMonthIndex());
        } else {
          where.add("crd_year >= "+((YearPeriod)eve).year);
        }
      }
      
      // The having clause filters on each customer's total, so customers whose total falls outside
      // the span are left out of the map rather than mapped to zero.
      QueryResult qr = session.query(
        "select crd_customer_id, sum(crd_amount) from gs_cust_rewards"+where+
          " group by crd_customer_id"+
          " having sum(crd_amount) "+span.toSqlCondition()
      );
      try {
        while (qr.next()) {
          Long customerId = (Long)qr.getObject(0);
          int amount = qr.getInt(1);
          map.put(customerId, amount);
        }
        return map;
      } finally {
        qr.close();
      }
    }
    
    /**
     * ポイント残高と、期限の近い金額を計算する。
     */
    public RewardBalance getBalance(Customer customer) {
      
      var setting = Setting.load(session);
      
      // ポイントの有効期限を調べる
      RewardPeriod<?> eve = setting.getEarliestPeriod();
      
      // トータルのポイント残高
      int totalAmount = 0;
            
      RewardPeriod<?> oldestPeriod = null;
      int oldestAmount = 0;

      // With no expiry limit, oldestPeriod stays null, so the balance reports no expiring period.
      if (eve == null) {
        // 全期間範囲の場合、全金額を単純に合計する
        totalAmount = session.queryInt(
          "select sum(crd_amount) from gs_cust_rewards"+
          " where crd_customer_id="+customer.f_id
        );
      }
      
      else if (eve instanceof MonthPeriod) {

        MonthPeriod monthlyEve = (MonthPeriod)eve;

        QueryResult qr =  session.query(
          "select crd_month, sum(crd_amount) from gs_cust_rewards"+
           " where crd_customer_id="+customer.f_id+
           " and crd_month >="+monthlyEve.getYearMonth().getMonthIndex()+
           " group by crd_month"+
           " order by crd_month"
        );
        try {
          
          // Rows come in ascending month order, so the first row fixes the oldest period and its
          // amount, while every row adds to the total.
          while (qr.next()) {
            YearMonth month = new YearMonth(qr.getInt(0));
            int amount = qr.getInt(1);
            totalAmount += amount;
            if (oldestPeriod == null) {
              oldestPeriod = new MonthPeriod(month);
              oldestAmount += amount;
              continue;
            }
            if (oldestPeriod.equals(new MonthPeriod(month))) {
              oldestAmount += amount;
              continue;
            }
          }
        } finally {
          qr.close();
        }
      } else {
        YearPeriod yearlyEve = (YearPeriod)eve;
        
        QueryResult qr =  session.query(
          "select crd_year, sum(crd_amount) from gs_cust_rewards"+
           " where crd_customer_id="+customer.f_id+
           " and crd_year>="+yearlyEve.getYear()+
           " group by crd_year"+
           " order by crd_year"
        );
        try {
          
          // Same scan as the monthly branch, keyed by year instead of month index.
          while (qr.next()) {
            int year = qr.getInt(0);
            int amount = qr.getInt(1);
            totalAmount += amount;
            if (oldestPeriod == null) {
              oldestPeriod = new YearPeriod(year);
              oldestAmount += amount;
              continue;
            }
            if (oldestPeriod.equals(new YearPeriod(year))) {
              oldestAmount += amount;
              continue;
            }
          }
        } finally {
          qr.close();
        }
      }
      
      // 最も古いものの有効期限を計算する
      RewardPeriod<?> expiringPeriod = null;
      // expiringPeriod is null when the customer has no valid rows or when points never expire.
      if (oldestPeriod != null) {
        expiringPeriod = setting.getExpiryPeriod(oldestPeriod);
      }
      // For example, monthly with a lifetime of 24 and rows A:10 and B:5 gives a total of 15, an
      // expiring amount of 10 and an expiring period of A+23.
      return new RewardBalance(new GsMoney(totalAmount), expiringPeriod, new GsMoney(oldestAmount));
    }
  }

  /**
   * ポイント残高
   */
  public static class RewardBalance {
    
    public final GsMoney totalAmount;
    public final RewardPeriod<?> expiringPeriod;
    public final GsMoney expiringAmount;
    
    private RewardBalance(GsMoney totalAmount, RewardPeriod<?> expiringPeriod, GsMoney expiringAmount) {
      // When an expiring period exists, the oldest period's amount is part of the total and cannot
      // exceed it.
      assert(
        (expiringPeriod == null) || 
        (totalAmount.compareTo(expiringAmount) >= 0)
      );
      this.totalAmount = totalAmount;
      this.expiringPeriod = expiringPeriod;
      this.expiringAmount = expiringAmount;
    }
    
    @Override
    public String toString() {
      
      // A zero total returns the no-balance message even if an expiring period was computed.
      if (totalAmount.isZero()) return "ポイント残高はありません";
      
      StringBuilder s = new StringBuilder();
      s.append("ポイント残高は "+totalAmount+" 点です。");
      if (expiringPeriod == null) return s.toString();
      
      // When the oldest period holds all points, the message refers to the whole balance;
      // otherwise it names the expiring amount.
      if (expiringAmount.sameAs(totalAmount)) {
        s.append("これは");
      } else {
        s.append("うち "+expiringAmount+" 点は");
      }
      if (expiringPeriod instanceof MonthPeriod) {
        s.append(expiringPeriod+"末に");        
      } else {
        s.append(expiringPeriod+"年末に");
      }
      s.append("期限切れになります。");
      
      return s.toString();
    }
  }

  // ===================================================
  //                  ポイントユーティリティ

  public static GsMoney pointsFor(Session session, CustomerPayMethod method, GsMoney price) {
    // Pay methods with cpm_add_points off earn nothing; otherwise the settings are loaded on each
    // call and the price is converted before dividing.
    if (!method.cpm_add_points) return GsMoney.ZERO;
    return Setting.load(session).calcPoints(price.toPrice());
  }    
}
