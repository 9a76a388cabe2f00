package com.cm55.gs.db.cash;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.server.Terminal;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * レジ残高の再計算
 * 表gs_regi_recalcとして登録されるレコード。
 */
@TableMapping(tableName="gs_regi_recalc", keyClass=CashRecalc.CashRecalcStore.class, description="レジ残高再計算", sequenceName="crl")
public class CashRecalc extends Record {

  @Column(refClass=Terminal.class, description="端末")
  public Long crl_terminal_id;

  @Column(refClass=Trace.class, description="トレース")
  public Long crl_trace_id;

  public static class CashRecalcStore extends RecordStore<CashRecalc> {
    public CashRecalcStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
