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
 * レジ残高の再計算の金種ごとの残高
 * 表gs_regi_recalc_itemとして登録されるレコード。
 */
@TableMapping(tableName="gs_regi_recalc_item", keyClass=CashRecalcItem.CashRecalcItemStore.class, description="レジ残高再計算明細", sequenceName="cri")
public class CashRecalcItem extends Record {

  @Column(refClass=CashRecalc.class, description="再計算")
  public Long cri_recalc_id;

  @Column(refClass=CustomerPayMethod.class, description="金種")
  public Long cri_method_id;

  @Column(description="再計算前の残高", type=Integer.class)
  public GsMoney cri_before = GsMoney.ZERO;

  @Column(description="再計算後の残高", type=Integer.class)
  public GsMoney cri_after = GsMoney.ZERO;

  public static class CashRecalcItemStore extends RecordStore<CashRecalcItem> {
    public CashRecalcItemStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
