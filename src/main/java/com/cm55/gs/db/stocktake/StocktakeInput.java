/*
 * Maps one batch of stocktake input, tied to a StocktakeAction, a Trace and, optionally, a staff
 * member. Its getters resolve these references through the session, and getDataRecords fetches the
 * StocktakeData rows whose std_input_id equals this record's f_id.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressTracker;

/**
 * 棚卸入力。一回の入力（端末からの取り込みや画面入力）で、その棚卸データ({@link StocktakeData})をまとめる。
 */
@TableMapping(tableName="gs_stocktake_input", keyClass=StocktakeInput.StocktakeInputStore.class, description="棚卸入力", sequenceName="sti")
public class StocktakeInput extends Record {

  @Column(referenceClass=StocktakeAction.class, description="棚卸処理への参照")
  public Long sti_action_id;

  @Column(referenceClass=Trace.class, description="入力日時のトレース")
  public Long sti_trace_id;

  @Column(referenceClass=Staff.class, description="入力担当者", nullable=true)
  public Long sti_in_charge_id;

  public Trace getTrace() {
    return getSession().findById(sti_trace_id);
  }

  public Staff getStaff() {
    // The in-charge column is nullable, so null is returned without a lookup.
    if (sti_in_charge_id == null) return null;
    return getSession().findById(sti_in_charge_id);
  }

  /** この入力が属する棚卸 */
  public Stocktake getStocktake() {
    StocktakeAction action = getSession().findById(sti_action_id);
    // Reaches the Stocktake in two lookups, going through the StocktakeAction this input belongs
    // to.
    return action.getStocktake();
  }

  /** 担当者名。担当者が無ければ空 */
  public String getWorkerName() {
    Staff staff = getStaff();
    return staff == null ? "" : staff.getName();
  }

  /** この入力の棚卸データ */
  public StocktakeData[] getDataRecords() {
    StocktakeData.StocktakeDataStore store = getSession().getStore(StocktakeData.class);
    return store.getRecordsWhere(null, "std_input_id=?", f_id);
  }

  public static class StocktakeInputStore extends RecordStore<StocktakeInput> {
    public StocktakeInputStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    /**
     * Passes the caller's where clause unchanged to getRecordsWhere, with no bound parameters.
     */
    public StocktakeInput[] selectWhere(ProgressTracker progress, String where) {
      return getRecordsWhere(progress, where);
    }
  }
}
