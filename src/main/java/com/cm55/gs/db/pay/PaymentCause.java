/*
 * Maps payment causes. System causes carry a number in pyc_system, and user causes leave it null.
 * getOrCreate looks a system cause up by that number, and writes a new record with the given name
 * when none exists.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

/**
 * 支払事由。システムが使う事由はpyc_systemに番号を持ち、利用者が作成したものはnull。
 */
@TableMapping(tableName="gs_pay_cause", keyClass=PaymentCause.PaymentCauseDao.class, description="支払事由", sequenceName="pyc")
public class PaymentCause extends Record {

  /** 仕入先の請求書による支払予定の事由番号 */
  public static final int SUPPLIER_DEBT = 1;

  @Column(description="名称", size=40)
  public String pyc_name = "";

  @Column(description="システムの事由番号。利用者の事由はnull", nullable=true)
  public Integer pyc_system;

  @Override
  public String toString() {
    return pyc_name;
  }

  public static class PaymentCauseDao extends RecordStore<PaymentCause> {
    public PaymentCauseDao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public PaymentCause[] findWhere(ProgressTracker progress, String where) {
      return getRecordsWhere(progress, where);
    }

    /** システムの事由。無ければ作る */
    public PaymentCause getOrCreate(int system, String name) {
      // The name is used only when creating. An existing record keeps its stored name even if a
      // different name is passed.
      PaymentCause rec = getSingleRecord("pyc_system=?", system);
      if (rec == null) {
        rec = newRecord();
        rec.pyc_system = system;
        rec.pyc_name = name;
        // The new record is written at once, with null as the sender.
        rec.write(null);
      }
      return rec;
    }
  }
}
