/*
 * Groups supplier incoming records under one trace, with an optional supplier, remarks and a flag
 * that marks a return shipment. Each incoming points back to its group through sin_group_id.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

@TableMapping(tableName="gs_supp_inc_group", keyClass=SupplierIncomingGroup.Store.class, sequenceName="sig")
public class SupplierIncomingGroup extends Record {

  @Column(foreignKey=Trace.class, comment="トレース")
  public Long sig_trace_id;

  @Column(foreignKey=Supplier.class, comment="仕入先ＩＤ。任意", nullable=true)
  public Long sig_supplier_id;

  @Column(size=0, comment="備考", nullable=true)
  public String sig_remarks;

  /**
   * True for a group that ships goods out as a return.
   */
  @Column(comment="発送（返品時）")
  public boolean sig_return;

  public Trace getTrace() {
    return findById(sig_trace_id);
  }

  public Supplier getSupplier() {
    return findById(sig_supplier_id);
  }

  /**
   * Selects the ids of incomings whose sin_group_id equals this group's id and loads them through
   * the incoming store, without progress tracking.
   */
  public SupplierIncoming[] getIncomings() {
    SupplierIncoming.SupplierIncomingDao store = getSession().getStore(SupplierIncoming.class);
    return store.queryRecords((ProgressTracker)null, "select f_id from gs_supp_incoming where sin_group_id="+f_id);
  }

  public static class Store extends RecordStore<SupplierIncomingGroup> {

    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
