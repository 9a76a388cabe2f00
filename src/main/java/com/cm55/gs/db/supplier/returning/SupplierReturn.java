/*
 * Maps one return of goods to a Supplier, tied to a Trace and carrying the return total; each
 * returned line is a SupplierReturnGoods row that refers to this record.
 */
package com.cm55.gs.db.supplier.returning;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsMoney;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 仕入先への返品
 * 表gs_supplier_returnとして登録されるレコード。
 */
@TableMapping(tableName="gs_supplier_return", keyClass=SupplierReturn.SupplierReturnStore.class, description="仕入先返品", sequenceName="srt")
public class SupplierReturn extends Record {

  @Column(refClass=Supplier.class, description="仕入先")
  public Long srt_supplier_id;

  @Column(refClass=Trace.class, description="トレース")
  public Long srt_trace_id;

  /**
   * The field is held as GsMoney but declared to the mapping as Integer, so the column keeps a
   * whole amount; it starts at GsMoney.ZERO instead of null.
   */
  @Column(description="返品金額(別)", type=Integer.class)
  public GsMoney srt_total = GsMoney.ZERO;

  public static class SupplierReturnStore extends RecordStore<SupplierReturn> {
    public SupplierReturnStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
