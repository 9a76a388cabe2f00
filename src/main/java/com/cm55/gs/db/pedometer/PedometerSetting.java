/*
 * Maps one pedometer setting as a name and value pair, where the name defaults to empty and the
 * value is optional.
 */
package com.cm55.gs.db.pedometer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 万歩計の設定
 * 表gs_pedometer_settingとして登録されるレコード。
 */
@TableMapping(tableName="gs_pedometer_setting", keyClass=PedometerSetting.PedometerSettingStore.class, description="万歩計設定", sequenceName="pds")
public class PedometerSetting extends Record {

  @Column(description="設定名", size=40)
  public String pds_name = "";

  /**
   * Unlike the name, this field is nullable and has no initializer, so an unset value reads as
   * null rather than as an empty string; the column size caps it at 200 characters.
   */
  @Column(description="設定値", nullable=true, size=200)
  public String pds_value;

  public static class PedometerSettingStore extends RecordStore<PedometerSetting> {
    public PedometerSettingStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
