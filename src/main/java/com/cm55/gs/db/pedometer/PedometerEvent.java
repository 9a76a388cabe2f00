/*
 * Maps one named pedometer event that runs between a start date and an end date, with the nested
 * store class named in the table mapping.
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
 * 万歩計のイベント（期間を決めた催し）
 * 表gs_pedometer_eventとして登録されるレコード。
 */
@TableMapping(tableName="gs_pedometer_event", keyClass=PedometerEvent.PedometerEventStore.class, description="万歩計イベント", sequenceName="pde")
public class PedometerEvent extends Record {

  @Column(description="名称", size=80)
  public String pde_name = "";

  /**
   * The two date fields have no initializer, so they hold null until assigned, even though neither
   * column is marked nullable.
   */
  @Column(description="開始日")
  public EDate pde_start_date;

  @Column(description="終了日")
  public EDate pde_end_date;

  public static class PedometerEventStore extends RecordStore<PedometerEvent> {
    public PedometerEventStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
