/*
 * Keeps per-customer reward point totals for each day, month or year, with points gained and
 * points used held as separate rows marked by crs_outgoing. The nested store builds day rows from
 * the gs_cust_rewards_move rows of one date and rolls wider ranges up from rows of the next lower
 * range. Its replaceCustomer method moves an old customer id's totals onto a new id, merging them
 * into any matching row.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * 顧客ポイント残高集計テーブル
 */
@TableMapping(
  tableName="gs_cust_rewards_sum", 
  indexColumns="0:crs_outgoing",
  sequenceName="crs",
  keyClass=CustomerRewardsSum.RewardsSumStore.class
)
@Deprecated
public class CustomerRewardsSum extends SumRecord
{
  private static final Logger logger = LogFactory2.getLogger(CustomerRewardsSum.class);
  
  @Column(
    description="日付。月集計時その月の１日。年集計時は１月１日"
  )
  public EDate crs_date;
  
  @Column(description="集計範囲")  
  public int crs_range;
  /**
   * crs_range holds the enum ordinal, so reordering SumRange constants would change what stored
   * rows mean.
   */
  public SumRange getRange() { return SumRange.values()[crs_range]; }
  public void setRange(SumRange range) { crs_range = range.ordinal(); }
  
  @Column(
    referenceClass=Customer.class
  )
  public Long crs_customer_id;

  @Column(
    description="false：ポイント発生、true：ポイント使用"
  )
  public boolean crs_outgoing;

  @Column(
    description="ポイント数"
  )
  
  public int crs_amount;
    
  /**
   * Fills this table through the SumMaker hooks, naming the date and range columns and supplying
   * the day and range computations.
   */
  public static class RewardsSumStore extends SumMaker<CustomerRewardsSum, RewardsChangeInfo> {

    public RewardsSumStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    @Override
    public String getDateFieldName() {
      return "crs_date";
    }

    @Override
    public String getRangeFieldName() {
      return "crs_range";
    }
    
    @SuppressWarnings("serial")
    private static class CustomerMoveKey extends Pair<Long,Boolean> {

      private CustomerMoveKey(Long id, Boolean out) {
        super(id, out);
      }
      
    }
    @Override
    protected RewardsChangeInfo sumForDay(ProgressTracker prog, EDate date) {
      // deleteRange is called for the DAY range of this date before any new rows are built, so the
      // day's rows come only from the current move data.
      deleteRange(SumRange.DAY, date);
      if (prog == null) prog = new ProgressTracker();
      // 既存レコードの有無
      Map<CustomerMoveKey,CustomerRewardsSum> existing = new HashMap<>();
      // 出庫なら"true",入庫なら"false"をキーとする連想配列を作成する
      
      QueryResult qr = session.query(
        "select crm_customer_id,crm_move from gs_cust_rewards_move where crm_date=?",
        date
      );
      try {
        while (qr.next()) {
          Long customerId = (Long)qr.getObject(0);
          int move = qr.getInt(1);
          // A negative move counts as outgoing and a zero move counts as incoming, and magnitudes
          // are summed. For example, moves +5, -3 and +2 for one customer give an incoming row of
          // 7 and an outgoing row of 3.
          CustomerMoveKey co = new CustomerMoveKey(customerId, move < 0);
          // 既存の同一key相当の行を探す。無ければ作成する
          CustomerRewardsSum rec = existing.get(co);
          if(rec == null) {
            rec = newRecord();
            rec.crs_customer_id = co.first;
            rec.crs_outgoing = co.second;
            existing.put(co, rec);
          }
          // ポイント加算
          rec.crs_amount += Math.abs(move);
        }
      } finally {
        qr.close();
      }
     
      // レコード出力
      for (CustomerRewardsSum rec: existing.values()) {
        // Date and range are set only when writing, because a record first appears in the loop
        // only when its key first occurs.
        rec.crs_date = date;
        rec.setRange(SumRange.DAY);
        rec.write(null);
      }
      // Day summing produces no change details and returns an empty info object.
      return new RewardsChangeInfo();
    }
    
    @Override
    protected void sumRange(ProgressTracker prog, SumRange range, EDate start, EDate end, RewardsChangeInfo info) {
      deleteRange(range, start);
      if (prog == null) prog = new ProgressTracker();
      // Reads rows whose range ordinal is one below the requested range within start..end, and
      // writes one row per customer and direction dated at start.
      QueryResult qr = session.query(
        "select crs_customer_id, crs_outgoing, sum(crs_amount) from gs_cust_rewards_sum where crs_range="
          +(range.ordinal()-1)+" and crs_date between ? and ?" +
          " group by crs_customer_id,crs_outgoing",
        start,end
      );
      try {
        while (qr.next()) {
          CustomerRewardsSum record = newRecord();
          record.crs_date = start;
          record.setRange(range);
          record.crs_customer_id = (Long)qr.getObject(0);
          // The database returns crs_outgoing as a number here, and any nonzero value means
          // outgoing.
          record.crs_outgoing = (qr.getInt(1) != 0);
          record.crs_amount = qr.getInt(2);
          record.insert(null);
          prog.reportActivity();
        }
      } finally {
        qr.close();
      }
      prog.done();
    }
    
    /**
     * 顧客データのIDが付け替わったとき、ポイント残高集計も付け替える。
     */
    public void replaceCustomer(ProgressTracker prog, Long oldId, Long newId) {
      if (logger.isTraceEnabled()) logger.trace("replaceCustomer "+oldId+" to "+newId);      

      if (prog == null) prog = new ProgressTracker();
      // All merges, deletes and rewrites share one transaction, and the rollback in finally
      // discards them if anything throws before commit.
      Transaction tx = session.beginTransaction();
      try {
        // 書き換え元のデータをすべて得て、
        CustomerRewardsSum[] sum = getRecordsWhere(null, "crs_customer_id="+oldId);
        // コピー先が存在するもの、存在しないものに分ける
        ProgressTracker progCounter = prog.createChild(null, sum.length);
        for (CustomerRewardsSum rec: sum) {
          progCounter.inc();
          if (logger.isTraceEnabled()) {
            logger.trace("Processing srcRec "+rec.crs_date+", "+rec.crs_range+rec.crs_outgoing+", "+rec.crs_amount);
          }
                
          // コピー先が存在する場合、コピー先のデータを増やし、コピー元のデータを削除
          CustomerRewardsSum newRec = getSingleRecord(
            "crs_customer_id="+newId+" and crs_date=? and crs_range="+rec.crs_range+" and crs_outgoing="+(rec.crs_outgoing ? 1 : 0),
            new Object[] { rec.crs_date }
          );
          // A destination row matches on new id, date, range and direction. If one exists, the
          // amounts are added, so 30 from the old id onto 50 gives 80, and the source row is
          // deleted.
          if (newRec != null) {
            if (logger.isTraceEnabled()) {
              logger.trace("Found dstRec "+newRec.crs_date+", "+newRec.crs_range+newRec.crs_outgoing+", "+newRec.crs_amount);
            }            
            newRec.crs_amount += rec.crs_amount;
            newRec.write(null);
            rec.delete(null);
            if (logger.isTraceEnabled()) {
              logger.trace("Result dstRec "+newRec.crs_date+", "+newRec.crs_range+newRec.crs_outgoing+", "+newRec.crs_amount);
            }
          } else {
            if (logger.isTraceEnabled()) {
              logger.trace("dstRec none");
            }                        
          
            // コピー元のデータを書き換える
            rec.crs_customer_id = newId;
            rec.write(null);
          }
        }
        tx.commit();
        prog.done();
      } finally {
        tx.rollback();
      }
    }
  }

  static class RewardsChangeInfo extends ChangeInfo<RewardsChangeInfo> {
    
  }
}
