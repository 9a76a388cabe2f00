/*
 * Defines a stored reason for bringing goods back undelivered, with a display order and a record
 * store for the table.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 持ち帰り理由
 */
@TableMapping(tableName = "gs_undeliv_reason", keyClass = UndeliveryReason.UndeliveryReasonStore.class,
    sequenceName = "udr"
)
public class UndeliveryReason extends Record {

  @Column(size = 80, description = "持ち帰り理由")
  public String udr_reason;

  /** 表示順序 */
  @Column(description = "表示順序")
  public int udr_order;

  @Override
  public String toString() {
    // The reason text stands in for the record wherever it is converted to a string.
    return udr_reason;
  }

  public static class UndeliveryReasonStore extends RecordStore<UndeliveryReason> {

    public UndeliveryReasonStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
