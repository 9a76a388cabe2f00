/*
 * Maps one row of gs_lend_return, a return record that holds only the ID of its Trace. getTrace
 * resolves that ID through findById, and the nested table class is a plain RecordStore.
 */
package com.cm55.gs.db.lend;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 返却記録。
 */
@TableMapping(tableName = "gs_lend_return", keyClass = LendReturn.LendReturnTable.class, sequenceName = "ldr")
public class LendReturn extends Record {

  @Column(referenceType = Trace.class)
  public Long ldr_trace_id;

  public Trace getTrace() {
    return findById(ldr_trace_id);
  }

  public static class LendReturnTable extends RecordStore<LendReturn> {

    public LendReturnTable(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

  }

}
