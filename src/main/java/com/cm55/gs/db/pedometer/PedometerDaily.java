/*
 * Maps one row of the daily step table to a PedometerMember, a date and a step count. The table
 * mapping names the nested PedometerDailyStore as the store class for these rows.
 */
package com.cm55.gs.db.pedometer;

import com.cm55.util.EDate;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 会員の一日の歩数
 * 表gs_pedometer_dailyとして登録されるレコード。
 */
@TableMapping(tableName="gs_pedometer_daily", keyClass=PedometerDaily.PedometerDailyStore.class, description="万歩計日別歩数", sequenceName="pdy")
public class PedometerDaily extends Record {

  /**
   * Holds the id of the PedometerMember row, not the device, and the column is not marked
   * nullable; a new record starts with null here until it is assigned.
   */
  @Column(refClass=PedometerMember.class, description="会員")
  public Long pdy_member_id;

  @Column(description="日付")
  public EDate pdy_date;

  @Column(description="歩数")
  public int pdy_steps;

  public static class PedometerDailyStore extends RecordStore<PedometerDaily> {
    public PedometerDailyStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
