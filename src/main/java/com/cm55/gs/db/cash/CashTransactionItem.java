/*
 * Maps the amount of one payment method within a cash movement, linked by id to the
 * CashTransaction and CustomerPayMethod rows. Its store adds nothing to RecordStore.
 */
package com.cm55.gs.db.cash;

import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.value.GsMoney;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * レジ入出金の金種ごとの金額
 * 表gs_regi_activity_itemとして登録されるレコード。
 */
@TableMapping(tableName="gs_regi_activity_item", keyClass=CashTransactionItem.CashTransactionItemStore.class, description="レジ入出金明細", sequenceName="cti")
public class CashTransactionItem extends Record {

  @Column(refClass=CashTransaction.class, description="レジ入出金")
  public Long cti_transaction_id;

  @Column(refClass=CustomerPayMethod.class, description="金種")
  public Long cti_method_id;

  /**
   * Starts at zero, so an item created without an amount holds zero, not null.
   */
  @Column(description="金額", type=Integer.class)
  public GsMoney cti_amount = GsMoney.ZERO;

  public static class CashTransactionItemStore extends RecordStore<CashTransactionItem> {
    public CashTransactionItemStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
