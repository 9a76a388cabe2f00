/*
 * Record for one bargain definition. The dates, time spans and discounted slots are kept as a
 * serialized BargainData in bgn_data. getData rebuilds that data and restores its transient
 * back-references, and setData writes an edited copy back to the column.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ObjectSerializer;

/**
 * 特売の定義。適用日時と対象商品・割引の内容は{@link BargainData}としてbgn_dataに格納する。
 */
@TableMapping(tableName="gs_bargain", keyClass=Bargain.BargainStore.class, description="特売定義", sequenceName="bgn")
public class Bargain extends Record {

  @Column(description="題名", size=80)
  public String bgn_title = "";

  @Column(description="有効")
  public boolean bgn_valid = true;

  @Column(description="特売時のポイント倍率")
  public int bgn_rewards_sale = 1;

  @Column(description="適用日時と対象商品のデータ", nullable=true)
  public byte[] bgn_data;

  /** 特売のデータ。格納されていなければ空のデータ */
  public BargainData getData() {
    BargainData data = ObjectSerializer.deserialize(bgn_data);
    // When no stored data is deserialized, an empty definition is used instead of null.
    if (data == null) data = new BargainData();
    // The back-references are transient, so they must be restored after every deserialization
    // before slots can reach their data or their bargain.
    data.attach(this);
    return data;
  }

  public void setData(BargainData data) {
    // Changes made to a BargainData reach the record only through this call.
    bgn_data = DayDataConverter.toBytes(data);
  }

  @Override
  public String toString() {
    return bgn_title;
  }

  public static class BargainStore extends RecordStore<Bargain> {
    public BargainStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /** 有効な特売 */
    public Bargain[] findValid() {
      // Only records with the valid flag set are returned.
      return getRecordsWhere(null, "bgn_valid=1");
    }
  }
}
