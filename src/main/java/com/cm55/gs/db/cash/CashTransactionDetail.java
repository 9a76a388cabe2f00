/*
 * Maps one denomination count of a cash movement item: the face value and the number of pieces,
 * linked to its CashTransactionItem.
 */
package com.cm55.gs.db.cash;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * レジ入出金明細の貨幣ごとの枚数
 * 表gs_regi_activity_detailとして登録されるレコード。
 */
@TableMapping(tableName="gs_regi_activity_detail", keyClass=CashTransactionDetail.CashTransactionDetailStore.class, description="レジ入出金貨幣", sequenceName="ctl")
public class CashTransactionDetail extends Record {

  @Column(refClass=CashTransactionItem.class, description="レジ入出金明細")
  public Long ctl_item_id;

  @Column(description="額面")
  public int ctl_denomination;

  @Column(description="枚数")
  public int ctl_count;

  /**
   * The store only passes the session and mapping on to RecordStore, and it is the keyClass in the
   * mapping.
   */
  public static class CashTransactionDetailStore extends RecordStore<CashTransactionDetail> {
    public CashTransactionDetailStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
