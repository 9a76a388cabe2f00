/*
 * Maps a cash collection header that only points to a Trace. Its per-method amounts live in
 * CashRecalcItem rows that refer back to it.
 */
package com.cm55.gs.db.cash;

import com.cm55.gs.db.Trace;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * レジの回収。レジから現金等を回収し、レジ残高をゼロに戻した記録。
 * 金種ごとの集計値と回収値は{@link CashRecalcItem}。
 */
@TableMapping(tableName="gs_regi_recalc", keyClass=CashRecalc.Store.class, description="レジ回収", sequenceName="rcl")
public class CashRecalc extends Record {

  @Column(refClass=Trace.class, description="日時・端末・担当者のトレース")
  public Long rcl_trace_id;

  public Trace getTrace() {
    // The trace is looked up through the session on every call; nothing is kept on the record.
    return getSession().findById(rcl_trace_id);
  }

  public static class Store extends RecordStore<CashRecalc> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public CashRecalc create() {
      return newRecord();
    }
  }
}
