/*
 * Loads the incoming supplier groups whose trace date falls in the set month, excluding returns,
 * as light rows carrying date, time, staff name and supplier name, and hands them out by index.
 * size and getGroup both load lazily on first use, and setMonth drops the array so the next access
 * queries again. Each row keeps the session so getIncGroup can fetch the full record by id on
 * demand.
 */
package com.cm55.gs.bl.supplier.adjust;

import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;
import com.cm55.util.YearMonth;

/**
 * 仕入グループレコードを効率的に提供するためのクラス。
 */
public class IncGroupCache {

  private static final Logger log = LogFactory2.getLogger(IncGroupCache.class);
  
  /**
   * DBセッション
   */
  private Session session;
  
  /**
   * 仕入月
   */
  private YearMonth month = new YearMonth();
  
  private boolean enabled = true;
  
  /**
   * スロット。レコード読み込み実行後に初めて作成されます。
   */
  private IncGroupRow[] groups;
  
  /**
   * コンストラクタ
   */
  public IncGroupCache(Session session) {
    this.session = session;
  }

  /**
   * 行数を返します。
   */
  public int size() {
    ensureLoaded();
    return groups.length;
  }

  /**
   * 指定スロットを返す。
   */
  public IncGroupRow getGroup(int row) {
    ensureLoaded();
    return groups[row];
  }
  
  /**
   * 月を設定。リセットされる
   */
  public void setMonth(YearMonth month) {
    this.month = month;
    // Clearing the array makes ensureLoaded run the query again for the new month on the next size
    // or getGroup call.
    groups = null;
  }
  
  /**
   * 指定月の仕入グループを読み込む。
   */
  private void ensureLoaded() {
    // もし全てのデータが取得済みなら、そのまま何もせず終了。
    if (groups != null) {
      return;
    }
    // 検索対象月
    month.getFirstDate();
    // Outer joins keep a group whose staff or supplier rows are absent, leaving those names null,
    // and sig_return=0 skips returns; rows are ordered by date, then time, then id.
    String sql = "select :groupId=SIG.f_id ,:date=trc_date,:time=trc_time,:staffName=psn_name,:supplierName=grp_name "
        + "from gs_supp_inc_group SIG "
        + "left outer join gs_trace TRC on TRC.f_id=sig_trace_id "
        + "left outer join gs_staff STF on STF.f_id=trc_staff_id "
        + "left outer join br_person PSN on PSN.f_id=stf_person_id "
        + "left outer join gs_supplier SUP on SUP.f_id=sig_supplier_id "
        + "left outer join br_group GRP on GRP.f_id=sup_group_id "
        + "where trc_date between ? and ? and sig_return=0 order by trc_date, trc_time, SIG.f_id";
    // 指定された月内のグループをすべて検索する
    groups = session.queryRows(IncGroupRow.class, sql, month.getFirstDate(), month.getLastDate()).toArray();
    for (IncGroupRow slot: groups) {
      // The private session field is not one of the query's bound columns, so it is set here for
      // getIncGroup to use.
      slot.session = session;
    }
  }
  
  @TypeMarker
  public static class IncGroupRow {
    private Session session;
    public Long groupId;
    public EDate date;
    public ETime time;
    public String staffName;
    public String supplierName;
    
    public SupplierIncomingGroup getIncGroup() {
      return (SupplierIncomingGroup) session.findById(groupId);
    }
  }
}
