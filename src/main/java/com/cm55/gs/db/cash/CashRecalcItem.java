/*
 * Maps one payment method's line of a cash collection: the balance found before collecting and the
 * amount actually collected. The line is linked to its CashRecalc and its method.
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
 * レジ回収の金種ごとの値。残高から求めた集計値と、実際に回収した値。
 */
@TableMapping(tableName="gs_regi_recalc_item", keyClass=CashRecalcItem.Store.class, description="レジ回収明細", sequenceName="rcs")
public class CashRecalcItem extends Record {

  @Column(refClass=CashRecalc.class, description="レジ回収")
  public Long rcs_collection_id;

  @Column(refClass=CustomerPayMethod.class, description="金種(支払方法)")
  public Long rcs_method_id;

  /**
   * Zero by default, so an amount that is never set reads as zero rather than null.
   */
  @Column(description="集計値（回収前の残高）", type=Integer.class)
  public GsMoney rcs_calculated = GsMoney.ZERO;

  @Column(description="回収値", type=Integer.class)
  public GsMoney rcs_collected = GsMoney.ZERO;

  /**
   * Each call fetches the method through the session by rcs_method_id; nothing is cached.
   */
  public CustomerPayMethod getPayMethod() {
    return getSession().findById(rcs_method_id);
  }

  public static class Store extends RecordStore<CashRecalcItem> {
    public Store(Session session, EntityMapping mapping) {
      super(session, mapping);
    }

    public CashRecalcItem create() {
      return newRecord();
    }
  }
}
