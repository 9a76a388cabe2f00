/*
 * Maps one row of the customer points movement table: the date and time of an operation, the
 * customer it refers to, and a signed point change. The point change is stored as an integer
 * column but exposed as GsMoney. The nested store is the class named as keyClass in the table
 * mapping, and it takes a session and the entity mapping.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETime;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

/**
 * 顧客ポイント用入金増減データ
 */
@Deprecated
@TableMapping(
    tableName="gs_cust_rewards_move",
    keyClass=CustomerRewardsMove.CustomerRewardsMoveStore.class,
    description="顧客ポイント用入金増減レコード",
    sequenceName="crm"
)
public class CustomerRewardsMove extends Record {

  /** 操作日付 */
  @Column(
    description="操作日付"
  )
  public EDate crm_date;
  
  /** 操作時刻 */
  @Column(
    description="操作時刻"
  )
  public ETime crm_time;
  
  /** 顧客ID */
  @Column(
    references=Customer.class,
    description="顧客ID"
  )
  public Long crm_customer_id;
  
  /** ポイント増減 */
  @Column(
    description="ポイント増減",
    type=Integer.class
  )
  public GsMoney crm_move;
  
  public static class CustomerRewardsMoveStore extends RecordStore<CustomerRewardsMove> {

    public CustomerRewardsMoveStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * 操作を追加する。
     */
    public void addMove(Long trace_id, Long customer_id, YearMonth month, int move) {
      assert(false);
    }
  }
}
