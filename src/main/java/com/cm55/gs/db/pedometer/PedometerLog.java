/*
 * Maps one read from a pedometer device: the raw bytes, the time of the read, and the
 * PedometerDevice row they came from.
 */
package com.cm55.gs.db.pedometer;

import com.cm55.util.ETimestamp;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 万歩計から読み取ったデータ
 * 表gs_pedometer_logとして登録されるレコード。
 */
@TableMapping(tableName="gs_pedometer_log", keyClass=PedometerLog.PedometerLogStore.class, description="万歩計読取ログ", sequenceName="pdl")
public class PedometerLog extends Record {

  @Column(refClass=PedometerDevice.class, description="万歩計機器")
  public Long pdl_device_id;

  @Column(description="読取日時")
  public ETimestamp pdl_timestamp;

  /**
   * This is the only column in this record marked nullable, so a row may carry a device and a
   * timestamp with no byte payload.
   */
  @Column(description="読み取ったデータ", nullable=true)
  public byte[] pdl_data;

  public static class PedometerLogStore extends RecordStore<PedometerLog> {
    public PedometerLogStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
