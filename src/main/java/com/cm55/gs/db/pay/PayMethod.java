/*
 * Maps payment methods, each with a name, a description, a standard transfer fee and a flag for
 * whether a source bank is required. The store's listAll and findAll both return every record
 * through getAllRecords and differ only by name.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

/**
 * 支払方法。振込など、顧客への支払いの方法と標準の振込手数料。
 */
@TableMapping(tableName="gs_pay_method", keyClass=PayMethod.PayMethodDao.class, description="支払方法", sequenceName="pmd")
public class PayMethod extends Record {

  @Column(description="名称", size=40)
  public String pmd_name = "";

  @Column(description="説明", size=200)
  public String pmd_desc = "";

  /**
   * Money is stored as an Integer column and defaults to ZERO for new records.
   */
  @Column(description="標準振込手数料", type=Integer.class)
  public GsMoney pmd_std_tr_fee = GsMoney.ZERO;

  @Column(description="支払元の金融機関が必要か")
  public boolean pmd_needs_source_bank;

  @Override
  public String toString() {
    return pmd_name;
  }

  public static class PayMethodDao extends RecordStore<PayMethod> {
    public PayMethodDao(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public PayMethod[] listAll(ProgressTracker progress) {
      return getAllRecords(progress);
    }

    public PayMethod[] findAll(ProgressTracker progress) {
      return getAllRecords(progress);
    }
  }
}
