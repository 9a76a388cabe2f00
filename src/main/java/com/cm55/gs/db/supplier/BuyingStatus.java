/*
 * Maps one status record, which holds an integer state for one BuyingGroup.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 仕入伝票の状態
 * 表gs_supp_buying_statusとして登録されるレコード。
 */
@TableMapping(tableName="gs_supp_buying_status", keyClass=BuyingStatus.BuyingStatusStore.class, description="仕入状態", sequenceName="bys")
public class BuyingStatus extends Record {

  @Column(refClass=BuyingGroup.class, description="仕入伝票")
  public Long bys_buying_group_id;

  /**
   * A plain int, so a new record starts with status zero.
   */
  @Column(description="状態")
  public int bys_status;

  public static class BuyingStatusStore extends RecordStore<BuyingStatus> {
    public BuyingStatusStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
