/*
 * Maps one building ledger row: a name that starts empty, an optional owning customer id and
 * optional remarks. Its store only passes the session and mapping on to RecordStore.
 */
package com.cm55.gs.db.building;

import com.cm55.gs.db.customer.Customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 建物の台帳
 * 表gs_building_ledgerとして登録されるレコード。
 */
@TableMapping(tableName="gs_building_ledger", keyClass=BuildingLedger.BuildingLedgerStore.class, description="建物台帳", sequenceName="bdl")
public class BuildingLedger extends Record {

  @Column(description="名称", size=80)
  public String bdl_name = "";

  /**
   * Null means no owner; otherwise the value refers to a Customer row.
   */
  @Column(refClass=Customer.class, description="所有者", nullable=true)
  public Long bdl_customer_id;

  @Column(description="備考", nullable=true, size=0)
  public String bdl_remarks;

  public static class BuildingLedgerStore extends RecordStore<BuildingLedger> {
    public BuildingLedgerStore(Session session, EntityMapping mapping) {
      super(session, mapping);
    }
  }
}
