/*
 * Holds a deduction amount as a record and finds the price diffs and the payment group that point
 * to it through their own id columns. It cancels the deduction inside one transaction: it returns
 * those diffs to the confirmed state, then deletes the record.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.supplier.debtnote.DebtNote;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 値引き。
 */
@TableMapping(tableName="gs_supp_deduction", keyClass=Deduction.Store.class, sequenceName="sdd")
public class Deduction extends Record {

  private static final Logger log = LogFactory2.getLogger(Deduction.class);

  public Deduction() {
  }

  /** 値引き額 */
  @Column(comment="値引き額。正値", type=Integer.class)
  public GsMoney sdd_deduction = GsMoney.ZERO;

  /** 請求書に反映された時のid */
  @Column(foreignKey=DebtNote.class, comment="この値引きが反映された請求書。未反映の場合はnull", nullable=true)
  public Long sdd_debt_note_id;

  /**
   * Price diffs whose spd_deduction_id equals this record's id.
   */
  public SupplierPriceDiff[] getSpdDeductions() {
    SupplierPriceDiff.SupplierPriceDiffStore store = getSession().getStore(SupplierPriceDiff.class);
    return store.findWhere(null, "spd_deduction_id="+f_id);
  }

  /** 値引き対象となった支払いグループ。nullは無し */
  public BuyingGroup getSbpDeduction() {
    BuyingGroup.BuyingGroupDao store = getSession().getStore(BuyingGroup.class);
    return store.getRecordWhere("sbp_deduction_id="+f_id);
  }

  /** 関連する差額を確定状態に戻してから、この値引きを削除する */
  public void cancelDeduction(Object sender) {
    // The diff updates and the delete share this transaction; if any step throws, commit is
    // skipped and the finally block rolls back.
    Transaction savept = getSession().beginTransaction();
    try {
      for (var diff: getSpdDeductions()) {
        // The link is cleared before the delete so that no diff keeps pointing at the removed
        // deduction.
        diff.spd_deduction_id = null;
        diff.setState(SupplierPriceDiff.ProcStatus.CONFIRMED);
        diff.write(null);
      }
      delete(sender);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  public static class Store extends RecordStore<Deduction> {

    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }


}
