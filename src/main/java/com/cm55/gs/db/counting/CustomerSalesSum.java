/*
 * Per-customer sales totals, one row per customer, date and range (day, month or year), rebuilt
 * from trade data by the nested updater. sumForDay clears a day's rows and regroups valid trades
 * by customer, and records the affected customer ids in a CustomerChangeInfo. sumRange rebuilds a
 * month or year row from rows of the next lower range. It is limited to the customers in that
 * change info when one is passed. replaceCustomer reassigns all of one customer's rows to another
 * and merges rows that fall on the same date and range.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.val;

/**
 * 顧客ごとの売上
 */
@TableMapping(
  tableName="gs_sales_customer_sum",
  keyClass = CustomerSalesSum.CustomerSalesSumUpdater.class,
  description = "顧客ごとの売上",
  indexColumns = { "0:scs_date", "1:scs_range" },
  sequenceName="scs")
public class CustomerSalesSum extends SalesSumBase {
  
  /** ロガー */
  private static final Logger LOG = LogFactory2.getLogger(CustomerSalesSum.class);

  @Column(description="日付。月集計時その月の１日。年集計時は１月１日")
  public EDate scs_date;
  
  @Column(description="集計範囲")
  public int scs_range;
  // scs_range holds the SumRange ordinal, so reordering the SumRange constants would change the
  // meaning of rows already stored.
  public SumRange getRange() { return SumRange.values()[scs_range]; }
  public void setRange(SumRange range) { this.scs_range = range.ordinal(); }

  @Column(description="税込販売金額", type=Double.class)
  public GsPrice scs_sales_price = GsPrice.ZERO;
  
  @Column(description="顧客ＩＤ",refClass=Customer.class,nullable=true)
  public Long scs_customer_id;
  // A row with no customer id returns null without consulting the customer store.
  public Customer getCustomer() {
    if (scs_customer_id == null) return null;
    val st = (Customer.CustomerStore) getSession().getStore(Customer.class);
    return st.findById(scs_customer_id);
  }
  
  @Column(description="取引回数")
  public int scs_trade_count;
  
  @Override public String toString() {
    Customer customer = getCustomer();
    // A row without a customer prints the text null in place of the name.
    return (customer == null ? null : customer.getName())+","+scs_date+","+getRange()+","+scs_sales_price;
  }
  
  // Holds the ids of customers whose rows changed; merge unions the id sets, and a null id stands
  // for rows with no customer.
  static class CustomerChangeInfo extends ChangeInfo<CustomerChangeInfo> {
    Set<Long> customerIds = new HashSet<>();
    @Override protected void merge(CustomerChangeInfo x) {
      this.customerIds.addAll(x.customerIds);
      
    }
  }
  
  public static class CustomerSalesSumUpdater extends SumMaker<CustomerSalesSum, CustomerChangeInfo> {

    public CustomerSalesSumUpdater(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    @Override public String getDateFieldName() {
      return "scs_date";
    }

    @Override public String getRangeFieldName() {
      return "scs_range";
    }

    @Override protected CustomerChangeInfo sumForDay(ProgressTracker progRoot, EDate countingDate) {
      if (LOG.isTraceEnabled()) LOG.trace("makeupForDay "+countingDate);

      CustomerChangeInfo changeInfo = new CustomerChangeInfo();
      // Customers that already had a day row are recorded too, since their day row is cleared below.
      changeInfo.customerIds.addAll(session.queryIdSet(
          "select scs_customer_id from gs_sales_customer_sum where scs_range=? and scs_date=?", SumRange.DAY.ordinal(), countingDate));

      deleteRange(SumRange.DAY,  countingDate);
      // A missing tracker is replaced so the reporting calls below need no null checks.
      if (progRoot == null) progRoot = new ProgressTracker();

      List<Object> params = new ArrayList<>();
      
      // Filters to trades inside the counting day and to valid trades only. countingDay builds the
      // date and time condition and appends its values to params. The f_id check drops trace rows
      // that the outer join left without a trade.
      WhereClause where = new WhereClause();
      where.add(countingDay.makeCondition(countingDate, "trc_date", "trc_time",  params));        
      where.add("ctd_valid=1");
      where.add("CTD.f_id is not null");
      
      // Grouping by customer puts all trades without a customer into one row with a null id;
      // count(*) is the number of trades for that customer that day.
      String sql = 
        "select ctd_customer_id, sum(ctd_sales_price),count(*) from "+
          "gs_trace TRC left outer join gs_cust_trade CTD"+  
          " on TRC.f_id=ctd_trace_id"+where+
          " group by ctd_customer_id";
      if (LOG.isTraceEnabled()) LOG.trace("sql:"+sql);
      
      val rs = session.query(sql, params.toArray());
      try {
        while (rs.next()) {
          
          int cindex = 0;
          // Column indexes start at 0 here; getObject keeps a null customer id, which a primitive
          // getter would lose.
          Long customer_id = (Long)rs.getObject(cindex++);
          GsPrice price = new GsPrice(rs.getDouble(cindex++));          
          int count = rs.getInt(cindex++);
          
          CustomerSalesSum rec = newRecord();
          rec.scs_date = countingDate;
          rec.setRange(SumRange.DAY);
          rec.scs_customer_id = customer_id;
          rec.scs_sales_price = price;
          rec.scs_trade_count = count;
          rec.insert(null);
          progRoot.reportActivity();
          
          // Every customer written for the day is added, so the higher ranges rebuild these
          // customers as well as those whose old rows were cleared.
          changeInfo.customerIds.add(customer_id);
        }
      } finally {
        rs.close();
      }
      progRoot.done();
      return changeInfo;
    }

    @Override
    protected void sumRange(ProgressTracker progRoot, SumRange range, EDate firstDate, EDate lastDate, CustomerChangeInfo changeInfo) {
      // Without change info, every row of this range at firstDate is rebuilt. With it, only the
      // changed customers' rows are removed and rebuilt.
      if (changeInfo == null) deleteRange(range, firstDate);
      else {
        deleteRecords(range, firstDate, "scs_customer_id in ([)",  changeInfo.customerIds.toArray(new Long[0]));
        // An SQL in list never matches null, so the row for trades without a customer needs its
        // own delete.
        if (changeInfo.customerIds.contains(null)) {
          deleteRecords(range, firstDate, "scs_customer_id is null",  null);
        }
      }
      if (progRoot == null) progRoot = new ProgressTracker();

      WhereClause where = new WhereClause();
      where.add("scs_range="+(range.ordinal()-1));
      where.add("scs_date between ? and ?");
     
      // Reads rows of the range whose ordinal is one lower, summed over firstDate to lastDate per
      // customer; both sums simply add the lower-level totals.
      String sql = 
        "select scs_customer_id,sum(scs_sales_price),sum(scs_trade_count) from "+
          "gs_sales_customer_sum where scs_range="+(range.ordinal()-1)+" and scs_date between ? and ?"+
          " group by scs_customer_id";
      
      val rs = session.query(sql, firstDate, lastDate);
      try {
        while (rs.next()) {
          Long customer_id = (Long)rs.getObject(0);
          
          // All customers are read and then filtered in memory. A null id passes only when null
          // was recorded as changed.
          if (changeInfo != null && !changeInfo.customerIds.contains(customer_id)) continue;
          
          GsPrice price = new GsPrice(rs.getDouble(1));          
          int count = rs.getInt(2);
          
          CustomerSalesSum rec = newRecord();
          // Range rows are stamped with firstDate, matching the column rule that month and year
          // rows carry the first day of their period.
          rec.scs_date = firstDate;
          rec.setRange(range);
          rec.scs_customer_id = customer_id;
          rec.scs_sales_price = price;
          rec.scs_trade_count = count;
          rec.insert(null);
          progRoot.reportActivity();
        }
      } finally {
        rs.close();
      }
      progRoot.done();
    }

    /**
     * 指定顧客から別顧客にレコードを変更する。
     * 変更先に同じ日付・集計範囲のレコードがあれば合算し、元のレコードは削除する。
     */
    public void replaceCustomer(ProgressTracker progRoot, Long sourceId, Long destId) {
      if (LOG.isTraceEnabled()) LOG.trace("replaceCustomer "+sourceId+" to "+destId);
      if (progRoot == null) progRoot = new ProgressTracker();
      // All moves run in one transaction so the source and destination rows change together; the
      // rollback in finally covers exceptions thrown before commit.
      val trn = session.beginTransaction();
      try {
        
        val srcRecs = getRecordsWhere(null, "scs_customer_id="+sourceId);
        ProgressTracker progCounter = progRoot.createChild(null, srcRecs.length);
        
        for (val srcRec: srcRecs) {
          progCounter.done();
          
          if (LOG.isTraceEnabled()) LOG.trace("Processing srcRec "+srcRec.scs_date+", "+srcRec.scs_range+", "+srcRec.scs_trade_count+", "+srcRec.scs_sales_price);
          // Ids are concatenated into the condition text while the date is bound as a parameter;
          // this finds the destination's row for the same date and range.
          CustomerSalesSum dstRec = getSingleRecord("scs_customer_id="+destId+" and scs_date=? and scs_range="+srcRec.scs_range, srcRec.scs_date);
          // On a collision the totals are added and the source row is deleted. For example, a
          // source with 3 trades and 1000 plus a destination with 2 trades and 500 give one
          // destination row with 5 trades and 1500.
          if (dstRec != null) {
            if (LOG.isTraceEnabled()) LOG.trace("dstRec exists "+dstRec.scs_date+", "+dstRec.scs_range+", "+dstRec.scs_trade_count+", "+dstRec.scs_sales_price);
            dstRec.scs_sales_price = dstRec.scs_sales_price.add(srcRec.scs_sales_price);
            dstRec.scs_trade_count += srcRec.scs_trade_count;
            dstRec.write(null);
            srcRec.delete(null);
            if (LOG.isTraceEnabled()) LOG.trace("Result dstRec "+dstRec.scs_date+", "+dstRec.scs_range+", "+dstRec.scs_trade_count+", "+dstRec.scs_sales_price);
            
          } else {
            if (LOG.isTraceEnabled()) LOG.trace("dstRec none");
            // With no collision, the source row is relabelled and keeps its date, range and
            // totals.
            srcRec.scs_customer_id = destId;
            srcRec.write(null);
          }
        }
        trn.commit();
        progRoot.done();
      } finally {
        trn.rollback();
      }
      
    }
    
  }
  
}
