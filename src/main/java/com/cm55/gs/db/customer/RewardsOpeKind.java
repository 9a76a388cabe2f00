/*
 * Maps the table of customer points operation kinds, where each row holds only a name of up to 128
 * characters, which toString returns for display. The nested store adds nothing beyond
 * RecordStore.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 顧客ポイント操作種類
 */
@TableMapping(
    tableName="gs_cust_rewards_ope_kind",
    keyClass=RewardsOpeKind.RewardsOpeKindStore.class,
    sequenceName="crk"
)
public class RewardsOpeKind extends Record {

  /** 名前 */
  @Column(
    size=128
  )
  public String crk_name;

  @Override
  public String toString() {
    return crk_name;
  }
  
  public static class RewardsOpeKindStore extends RecordStore<RewardsOpeKind> {
    public RewardsOpeKindStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
