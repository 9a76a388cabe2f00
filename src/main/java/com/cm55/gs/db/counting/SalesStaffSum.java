/*
 * Holds tax-included sales totals and customer counts per staff member and sales category, for a
 * day, month or year. The nested store builds day rows by joining traces to customer trades for
 * one date and grouping by staff and category. Wider ranges are built by summing rows of the next
 * lower range. The range is stored as a SumRange ordinal, and the staff and category ids are
 * resolved through the session's stores.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * スタッフ・販売区分別の売上集計
 */
@TableMapping(
  tableName="gs_sales_staff_sum",
  sequenceName="sss",
  description="スタッフ・販売区分別の売上集計",
  keyClass=SalesStaffSum.SalesStaffSumStore.class
)

public class SalesStaffSum  extends SumRecord
{
  private static final Logger logger=LogFactory2.getLogger(SalesStaffSum.class);
  @Column(
    description="日付。月集計時その月の１日。年集計時は１月１日"
  )
  public EDate sss_date;

  @Column(
    description="集計範囲"
  )
  public int sss_range;
  public SumRange getRange() { return SumRange.values()[sss_range]; }
  public void setRange(SumRange range) { sss_range = range.ordinal(); }
  
  @Column(
    description="税込販売金額",
    type=Double.class
  )
  public GsPrice sss_sales_price = GsPrice.ZERO;
  
  @Column(
    referenceClass=Staff.class,
    description="スタッフ"
  )
  public Long sss_staff_id;

  /**
   * Looks up the staff record for sss_staff_id through the session's Staff store on each call.
   */
  public Staff getStaff() {
    Staff.StaffStore store = getSession().getStore(Staff.class);
    return store.findRecord(sss_staff_id);
  }
  
  @Column(
    referenceClass=SalesCategory.class,
    description = "販売区分"
  )
  public Long sss_category_id;
  public SalesCategory getCategory() {
    SalesCategory.SalesCategoryStore store = getSession().getStore(SalesCategory.class);
    return store.findRecord(sss_category_id);
  }
    
  @Column(description="のべ客数")
  public int sss_customers;
  
  
/**
 * Store that fills this table through the SumMaker hooks, naming the date and range columns and
 * supplying the day and range sums.
 */
public static class SalesStaffSumStore extends SumMaker<SalesStaffSum, SalesChangeInfo> {
    
    public SalesStaffSumStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    @Override
    public String getDateFieldName() {
      return "sss_date";
    }

    @Override
    public String getRangeFieldName() {
      return "sss_range";
    }
    
    @SuppressWarnings("serial")
    private class StaffCategoryKey extends Pair<Long,Long> {

      private StaffCategoryKey(Long staff, Long category) { super(staff, category); }
      
    }
    
    @Override
    protected SalesChangeInfo sumForDay(ProgressTracker prog, EDate date) {
      if (logger.isTraceEnabled()) logger.trace("makeupForDay "+date);
      // deleteRange is called for this date's DAY range before the day rows are inserted.
      deleteRange(SumRange.DAY, date);
      if (prog == null) prog = new ProgressTracker();

      // その日のトレース
      List<Object> params = new ArrayList<Object>(); 
      // The date condition also adds its bind values to params, which are passed to the query in
      // the same order.
      Session.WhereClause where = new Session.WhereClause();
      where.add(countingDay.dateCondition(date, "trc_date", "trc_time", params));
      where.add( "ctd_valid=1");
      where.add( "CTD.f_id is not null");
      // Requiring CTD.f_id to be non-null keeps only traces that have a valid trade. count(*)
      // counts joined trade rows, so a trace with two trades in one category adds 2 to
      // sss_customers.
      String sql = "select trc_staff_id,ctd_category_id,sum(ctd_sales_price),count(*) from gs_trace TRC left outer join gs_cust_trade CTD on TRC.f_id=ctd_trace_id"
          +where + " group by trc_staff_id, ctd_category_id";
      
      QueryResult qr = session.query(sql, params.toArray());
      try {
        while (qr.next()) {
          SalesStaffSum record = newRecord();
          record.sss_date = date;
          record.setRange(SumRange.DAY);
          record.sss_staff_id = (Long)qr.getObject(0);
          record.sss_category_id = (Long)qr.getObject(1);
          record.sss_sales_price = new GsPrice(qr.getDouble(2));
            
          // The count of joined rows becomes the customer count for this staff and category.
          record.sss_customers = qr.getInt(3); 
          record.insert(null);
        }
      }
      finally {
        qr.close();;
      }

      // Day summing produces no change details and returns an empty info object.
      return new SalesChangeInfo(); 
    }
    
    @Override
    protected void sumRange(ProgressTracker prog, SumRange range, EDate start, EDate end, SalesChangeInfo info) {
      deleteRange(range, start);
      if (prog == null) prog = new ProgressTracker();
      // Sums price and customers over rows whose range ordinal is one below the requested range
      // within start..end, then stores one row per staff and category dated at start.
      QueryResult qr = session.query(
        "select sss_staff_id,sss_category_id,sum(sss_sales_price),sum(sss_customers) from gs_sales_staff_sum where sss_range="
          +(range.ordinal()-1)+" and sss_date between ? and ?"
          +" group by sss_staff_id,sss_category_id",
        start,end
      );
      try {
        while (qr.next()) {
          SalesStaffSum rec = newRecord();
          rec.sss_date = start;
          rec.setRange(range);
          rec.sss_staff_id = (Long)qr.getObject(0);
          rec.sss_category_id = (Long) qr.getObject(1);
          rec.sss_sales_price = new GsPrice(qr.getDouble(2));
          rec.sss_customers = qr.getInt(3);
          rec.insert(null);
          // Progress is reported once per inserted row, and done is called after the result set
          // closes.
          prog.reportActivity();
        }
      } finally {
        qr.close();
      }
      prog.done();
    }
  }

  static class SalesChangeInfo extends ChangeInfo<SalesChangeInfo> { }
}
