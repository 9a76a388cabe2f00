/*
 * Maps one pedometer member, linking a Customer to the device currently in use and to a flag for
 * whether the membership is active.
 */
package com.cm55.gs.db.pedometer;

import com.cm55.gs.db.customer.Customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 万歩計の会員。万歩計を使う顧客
 * 表gs_pedometer_memberとして登録されるレコード。
 */
@TableMapping(tableName="gs_pedometer_member", keyClass=PedometerMember.PedometerMemberStore.class, description="万歩計会員", sequenceName="pdm")
public class PedometerMember extends Record {

  @Column(refClass=Customer.class, description="顧客")
  public Long pdm_customer_id;

  /**
   * This column is nullable, so a member may have no device assigned, while the customer link is
   * required; the daily step rows refer to the member, not the device.
   */
  @Column(refClass=PedometerDevice.class, description="使用中の万歩計", nullable=true)
  public Long pdm_device_id;

  @Column(description="有効")
  public boolean pdm_active;

  public static class PedometerMemberStore extends RecordStore<PedometerMember> {
    public PedometerMemberStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
