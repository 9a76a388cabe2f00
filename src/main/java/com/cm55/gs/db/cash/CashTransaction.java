package com.cm55.gs.db.cash;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * レジの入出金。売上以外でレジに入れた・レジから出した金額。
 * 取り消すとrac_activeがfalseになり、残高からも戻される。
 */
@TableMapping(tableName="gs_regi_activity", keyClass=CashTransaction.Store.class, description="レジ入出金", sequenceName="rac")
public class CashTransaction extends Record {

  @Column(refClass=Trace.class, description="日時・端末・担当者のトレース")
  public Long rac_trace_id;

  @Column(refClass=ActivityKind.class, description="入出金項目", nullable=true)
  public Long rac_kind_id;

  @Column(refClass=CustomerPayMethod.class, description="金種(支払方法)")
  public Long rac_method_id;

  @Column(description="入出金の種類(CashTransactionTypeの序数)")
  public int rac_type;

  @Column(description="金額", type=Integer.class)
  public GsMoney rac_amount = GsMoney.ZERO;

  @Column(description="有効。取り消すとfalse")
  public boolean rac_active = true;

  public CashTransactionType getType() { return CashTransactionType.values()[rac_type]; }
  public void setType(CashTransactionType type) { rac_type = type.ordinal(); }

  public Trace getTrace() { return getSession().findById(rac_trace_id); }

  public ActivityKind getKind() {
    if (rac_kind_id == null) return null;
    return getSession().findById(rac_kind_id);
  }

  /** 金種 */
  public CustomerPayMethod getCashKind() { return getSession().findById(rac_method_id); }

  /** 残高を更新する端末のID */
  public Long getBalanceTarget() { return getTrace().trc_terminal_id; }

  public static class Store extends RecordStore<CashTransaction> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
