/*
 * Maps one pedometer device, which is identified by a serial string and has a display name; the
 * column sizes limit both to 40 characters.
 */
package com.cm55.gs.db.pedometer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 万歩計の機器
 * 表gs_pedometer_deviceとして登録されるレコード。
 */
@TableMapping(tableName="gs_pedometer_device", keyClass=PedometerDevice.PedometerDeviceStore.class, description="万歩計機器", sequenceName="pdd")
public class PedometerDevice extends Record {

  /**
   * Starts as an empty string rather than null, so a freshly built record already has a value for
   * this column, which is not marked nullable.
   */
  @Column(description="機器番号", size=40)
  public String pdd_serial = "";

  @Column(description="名称", size=40)
  public String pdd_name = "";

  public static class PedometerDeviceStore extends RecordStore<PedometerDevice> {
    public PedometerDeviceStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
