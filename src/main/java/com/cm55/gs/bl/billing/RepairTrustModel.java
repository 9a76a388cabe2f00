/*
 * Lists repair-trust records lazily, ordered by the date and time of their trace rows. Setting
 * either filter drops the cached list, and the next count or getRepair reruns the query. The
 * open-only filter runs in SQL, while the customer filter is applied in memory after the query
 * returns.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.customer.RepairTrust.RepairTrustStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.WhereClause;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 修理預り。
 */
public class RepairTrustModel {

  private static final Logger log = LogFactory2.getLogger(RepairTrustModel.class);

  private Session session;

  // 条件
  // 返却未のもののみ
  private boolean openOnly = true;
  
  // 顧客
  private Customer customer;

  /**
   * Null means the list must be rebuilt; load fills it on demand.
   */
  private List<RepairTrust> repairs;


  public RepairTrustModel(Session session) {
    this.session = session;
  }
  
  public boolean isOpenOnly() {
    return openOnly;
  }

  public void setOpenOnly(boolean value) {
    this.openOnly = value;
    reset();
  }


  public Customer getCustomer() {
    return customer;
  }

  public void setCustomer(Customer value) {
    this.customer = value;
    reset();
  }

  public int count() {
    load();
    return repairs.size();
  }

  public RepairTrust getRepair(int row) {
    load();
    return repairs.get(row);
  }

  public void reset() {
    repairs = null;
  }

  private void load() {
    if (repairs != null) return;
    
    RepairTrustStore store = session.getStore(RepairTrust.class);
    WhereClause where = new WhereClause();
    // Only returned repairs are excluded by SQL; the left outer join keeps repairs that have no
    // trace row.
    if (openOnly) where.add("rpt_return_id is null");
    RepairTrust[] recs = store.queryRecords(null,
      "select RPT.f_id from gs_repair_trust RPT "
      + " left outer join gs_trace TRC on rpt_trace_id=TRC.f_id"
      + where + " order by trc_date, trc_time"
    );
         
    repairs = new ArrayList<RepairTrust>(Arrays.asList(recs));
    // 顧客が指定されていれば、その顧客のもののみ
    if (customer != null) repairs.removeIf(rec -> !customer.f_id.equals(rec.rpt_customer_id));
  }
  
  /**
   * 指定したレコードを削除する。
   */
  public int removeRepair(int row) {
    // The row index refers to the loaded list, so it must be loaded before the delete and removal.
    load(); 
    // 削除する
    getRepair(row).deleteWithTraces(null);
    // Same selection rule as the pay-method list: removing the last row moves the index up one,
    // and to -1 when the list empties.
    repairs.remove(row);
    if (row >= repairs.size()) row--;
    return row;
  }

  /**
   * レコードを追加する。
   */
  public int addRepair(RepairTrust rec) {
    // The record is only appended to the cached list; it is not inserted, and a later reset and
    // reload shows only what the query finds.
    load();
    repairs.add(rec);    
    return repairs.size()-1;
  }
}
