/*
 * Maps the table of loss reasons, each a text column sized 50, through a store that adds nothing
 * to the generic record store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

@TableMapping(tableName="gs_loss_reason", keyClass=LossReason.LossReasonStore.class, sequenceName="lsr")
public class LossReason extends Record {
  @Column(label="ロス理由文字列", size=50)
  public String lsr_reason;

  public static class LossReasonStore extends RecordStore<LossReason> {

    public LossReasonStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

  }
}
